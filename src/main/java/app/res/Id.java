/*
 * Holds int constants, one per name, in a final class; the values rise in the alphabetical order
 * of the names, so a name's place in the sorted list matches its place in the value order.
 */
package app.res;

/**
 * Every field is a compile-time constant, so readers get the value inlined when they compile, and
 * switch statements can use these fields as case labels.
 */
public final class Id {
  /**
   * This sorts just before the custom action constants and sits one below the first of them,
   * 0x7f080013 against 0x7f080014.
   */
  public static final int accessibility_action_clickable_span = 0x7f080013;
  /**
   * The 32 custom action constants, _0 to _31, fill the contiguous range 0x7f080014 to 0x7f080033,
   * but in string order of the suffix, not numeric order: _10 follows _1 at 0x7f080016, and _2
   * comes only after _19, at 0x7f080020. So the constant for index n is not the value of _0 plus
   * n; code that needs action n has to pick the named constant, for example through an array of
   * these names listed in numeric order.
   */
  public static final int accessibility_custom_action_0 = 0x7f080014;
  public static final int accessibility_custom_action_1 = 0x7f080015;
  public static final int accessibility_custom_action_10 = 0x7f080016;
  public static final int accessibility_custom_action_11 = 0x7f080017;
  public static final int accessibility_custom_action_12 = 0x7f080018;
  public static final int accessibility_custom_action_13 = 0x7f080019;
  public static final int accessibility_custom_action_14 = 0x7f08001a;
  public static final int accessibility_custom_action_15 = 0x7f08001b;
  public static final int accessibility_custom_action_16 = 0x7f08001c;
  public static final int accessibility_custom_action_17 = 0x7f08001d;
  public static final int accessibility_custom_action_18 = 0x7f08001e;
  public static final int accessibility_custom_action_19 = 0x7f08001f;
  public static final int accessibility_custom_action_2 = 0x7f080020;
  public static final int accessibility_custom_action_20 = 0x7f080021;
  public static final int accessibility_custom_action_21 = 0x7f080022;
  public static final int accessibility_custom_action_22 = 0x7f080023;
  public static final int accessibility_custom_action_23 = 0x7f080024;
  public static final int accessibility_custom_action_24 = 0x7f080025;
  public static final int accessibility_custom_action_25 = 0x7f080026;
  public static final int accessibility_custom_action_26 = 0x7f080027;
  public static final int accessibility_custom_action_27 = 0x7f080028;
  public static final int accessibility_custom_action_28 = 0x7f080029;
  public static final int accessibility_custom_action_29 = 0x7f08002a;
  public static final int accessibility_custom_action_3 = 0x7f08002b;
  public static final int accessibility_custom_action_30 = 0x7f08002c;
  public static final int accessibility_custom_action_31 = 0x7f08002d;
  public static final int accessibility_custom_action_4 = 0x7f08002e;
  public static final int accessibility_custom_action_5 = 0x7f08002f;
  public static final int accessibility_custom_action_6 = 0x7f080030;
  public static final int accessibility_custom_action_7 = 0x7f080031;
  public static final int accessibility_custom_action_8 = 0x7f080032;
  public static final int accessibility_custom_action_9 = 0x7f080033;
  public static final int action_container = 0x7f080041;
  public static final int action_divider = 0x7f080043;
  public static final int action_image = 0x7f080044;
  public static final int action_text = 0x7f08004a;
  public static final int actions = 0x7f08004b;
  public static final int async = 0x7f08006b;
  public static final int blocking = 0x7f080085;
  public static final int chronometer = 0x7f0800b6;
  public static final int dialog_button = 0x7f0800ed;
  public static final int forever = 0x7f080167;
  public static final int icon = 0x7f080195;
  public static final int icon_group = 0x7f080196;
  public static final int info = 0x7f08019f;
  public static final int italic = 0x7f0801a4;
  public static final int item_touch_helper_previous_elevation = 0x7f0801a6;
  public static final int line1 = 0x7f0801c2;
  public static final int line3 = 0x7f0801c3;
  public static final int normal = 0x7f080253;
  public static final int notification_background = 0x7f080259;
  public static final int notification_main_column = 0x7f08025c;
  public static final int notification_main_column_container = 0x7f08025d;
  public static final int right_icon = 0x7f0802e8;
  public static final int right_side = 0x7f0802e9;
  /**
   * The tag_ constants are not contiguous: after tag_accessibility_pane_title at 0x7f080373 the
   * next is tag_screen_reader_focusable at 0x7f080377, so none of them can be derived from a
   * neighbour by adding one.
   */
  public static final int tag_accessibility_actions = 0x7f080370;
  public static final int tag_accessibility_clickable_spans = 0x7f080371;
  public static final int tag_accessibility_heading = 0x7f080372;
  public static final int tag_accessibility_pane_title = 0x7f080373;
  public static final int tag_screen_reader_focusable = 0x7f080377;
  public static final int tag_transition_group = 0x7f080379;
  public static final int tag_unhandled_key_event_manager = 0x7f08037a;
  public static final int tag_unhandled_key_listeners = 0x7f08037b;
  public static final int text = 0x7f080386;
  public static final int text2 = 0x7f080387;
  public static final int time = 0x7f08039a;
  public static final int title = 0x7f08039c;
}
