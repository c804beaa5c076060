/*
 * Holds named int constants in one final class, each a public static final field set to a
 * hexadecimal literal; the values are distinct and rise in the same order as the alphabetically
 * sorted names, from alpha up to ttcIndex.
 */
package app.res;

/**
 * Every field is a compile-time constant, so code that reads one gets the value copied in when it
 * is compiled, and changing a value here needs those callers rebuilt too.
 */
public final class Attr {
  public static final int alpha = 0x7f03002a;
  public static final int fastScrollEnabled = 0x7f030161;
  public static final int fastScrollHorizontalThumbDrawable = 0x7f030162;
  public static final int fastScrollHorizontalTrackDrawable = 0x7f030163;
  public static final int fastScrollVerticalThumbDrawable = 0x7f030164;
  public static final int fastScrollVerticalTrackDrawable = 0x7f030165;
  public static final int font = 0x7f03017c;
  public static final int fontProviderAuthority = 0x7f03017e;
  public static final int fontProviderCerts = 0x7f03017f;
  public static final int fontProviderFetchStrategy = 0x7f030180;
  public static final int fontProviderFetchTimeout = 0x7f030181;
  public static final int fontProviderPackage = 0x7f030182;
  public static final int fontProviderQuery = 0x7f030183;
  public static final int fontStyle = 0x7f030185;
  public static final int fontVariationSettings = 0x7f030186;
  public static final int fontWeight = 0x7f030187;
  public static final int layoutManager = 0x7f0301dd;
  public static final int recyclerViewStyle = 0x7f0302b6;
  public static final int reverseLayout = 0x7f0302bd;
  public static final int spanCount = 0x7f0302fc;
  public static final int stackFromEnd = 0x7f030302;
  public static final int ttcIndex = 0x7f0303af;
}
