/*
 * Holds named int constants for text appearance and widget styles, in the same constant-only form
 * as the attribute constants. Each value is a compile-time constant that is copied into the code
 * that reads it.
 */
package res;

public final class StyleRes {
    public static final int TextAppearance_Compat_Notification = 2131755375;
    public static final int TextAppearance_Compat_Notification_Info = 2131755376;
    public static final int TextAppearance_Compat_Notification_Line2 = 2131755378;
    public static final int TextAppearance_Compat_Notification_Time = 2131755381;
    public static final int TextAppearance_Compat_Notification_Title = 2131755383;
    public static final int Widget_Compat_NotificationActionContainer = 2131755617;
    public static final int Widget_Compat_NotificationActionText = 2131755618;
    public static final int Widget_Support_CoordinatorLayout = 2131755745;
}
