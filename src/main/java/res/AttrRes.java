/*
 * Holds int constants named after layout, font and status bar attributes, each a public static
 * final field, so code can refer to these values by name. The class has no methods or instance
 * state. Because it is final and has only compile-time constants, their values are inlined into
 * the code that reads them.
 */
package res;

public final class AttrRes {
    public static final int alpha = 2130903082;
    public static final int coordinatorLayoutStyle = 2130903286;
    public static final int font = 2130903420;
    public static final int fontProviderAuthority = 2130903422;
    public static final int fontProviderCerts = 2130903423;
    public static final int fontProviderFetchStrategy = 2130903424;
    public static final int fontProviderFetchTimeout = 2130903425;
    public static final int fontProviderPackage = 2130903426;
    public static final int fontProviderQuery = 2130903427;
    public static final int fontStyle = 2130903429;
    public static final int fontVariationSettings = 2130903430;
    public static final int fontWeight = 2130903431;
    public static final int keylines = 2130903509;
    public static final int layout_anchor = 2130903518;
    public static final int layout_anchorGravity = 2130903519;
    public static final int layout_behavior = 2130903522;
    public static final int layout_dodgeInsetEdges = 2130903567;
    public static final int layout_insetEdge = 2130903576;
    public static final int layout_keyline = 2130903577;
    public static final int statusBarBackground = 2130903823;
    public static final int ttcIndex = 2130903983;
}
