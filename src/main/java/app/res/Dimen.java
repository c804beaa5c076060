/*
 * Holds int constants whose names group them by prefix (compat_, fastscroll_, item_touch_helper_,
 * notification_); the values rise with the alphabetical order of the names.
 */
package app.res;

/**
 * Final, so it can't be subclassed; it holds no instance state, and each field is a compile-time
 * constant that referencing code copies in when compiled, so a changed value needs those callers
 * recompiled.
 */
public final class Dimen {
  public static final int compat_button_inset_horizontal_material = 0x7f060066;
  public static final int compat_button_inset_vertical_material = 0x7f060067;
  public static final int compat_button_padding_horizontal_material = 0x7f060068;
  public static final int compat_button_padding_vertical_material = 0x7f060069;
  public static final int compat_control_corner_material = 0x7f06006a;
  public static final int compat_notification_large_icon_max_height = 0x7f06006b;
  public static final int compat_notification_large_icon_max_width = 0x7f06006c;
  /**
   * The three fastscroll_ values are consecutive, 0x7f0600a5 through 0x7f0600a7, as are the three
   * item_touch_helper_ values from 0x7f0600af to 0x7f0600b1.
   */
  public static final int fastscroll_default_thickness = 0x7f0600a5;
  public static final int fastscroll_margin = 0x7f0600a6;
  public static final int fastscroll_minimum_range = 0x7f0600a7;
  public static final int item_touch_helper_max_drag_scroll_per_frame = 0x7f0600af;
  public static final int item_touch_helper_swipe_escape_max_velocity = 0x7f0600b0;
  public static final int item_touch_helper_swipe_escape_velocity = 0x7f0600b1;
  /**
   * The notification_ run fills 0x7f060186 to 0x7f060194 with no gaps, fifteen constants in all.
   */
  public static final int notification_action_icon_size = 0x7f060186;
  public static final int notification_action_text_size = 0x7f060187;
  public static final int notification_big_circle_margin = 0x7f060188;
  public static final int notification_content_margin_start = 0x7f060189;
  public static final int notification_large_icon_height = 0x7f06018a;
  public static final int notification_large_icon_width = 0x7f06018b;
  public static final int notification_main_column_padding_top = 0x7f06018c;
  public static final int notification_media_narrow_margin = 0x7f06018d;
  public static final int notification_right_icon_size = 0x7f06018e;
  public static final int notification_right_side_padding_top = 0x7f06018f;
  public static final int notification_small_icon_background_padding = 0x7f060190;
  public static final int notification_small_icon_size_as_large = 0x7f060191;
  public static final int notification_subtext_size = 0x7f060192;
  public static final int notification_top_pad = 0x7f060193;
  public static final int notification_top_pad_large_text = 0x7f060194;
}
