package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Screen adaptation of inflated item views, as AutoLayout does it: sizes in a layout are taken as
 * pixels of a design screen and scaled to this screen. The design size is the application's
 * "design_width" / "design_height" meta-data; without it layouts are used as they are.
 */
public class ScreenUtils {

    /** Scales the view's size, margins, padding and text size from the design screen to this one. */
    public static void adaptView(View view) {
        float[] scale = scale(view.getContext());
        float sx = scale[0], sy = scale[1];
        if (sx == 1f && sy == 1f) {
            return;
        }
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (params != null) {
            if (params.width > 0) params.width = Math.round(params.width * sx);
            if (params.height > 0) params.height = Math.round(params.height * sy);
            if (params instanceof ViewGroup.MarginLayoutParams) {
                ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) params;
                margins.setMargins(Math.round(margins.leftMargin * sx), Math.round(margins.topMargin * sy),
                        Math.round(margins.rightMargin * sx), Math.round(margins.bottomMargin * sy));
            }
            view.setLayoutParams(params);
        }
        view.setPadding(Math.round(view.getPaddingLeft() * sx), Math.round(view.getPaddingTop() * sy),
                Math.round(view.getPaddingRight() * sx), Math.round(view.getPaddingBottom() * sy));
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            text.setTextSize(TypedValue.COMPLEX_UNIT_PX, text.getTextSize() * sy);
        }
    }

    public static void adapt(View view) {
        adaptView(view);
    }

    public static void scaleView(View view) {
        adaptView(view);
    }

    public static void scaleLayout(View view) {
        adaptView(view);
    }

    public static void fitToScreen(View view) {
        adaptView(view);
    }

    public static void applyInsets(View view) {
        adaptView(view);
    }

    public static void applyTopInset(View view) {
        adaptView(view);
    }

    public static void adjustForScreen(View view) {
        adaptView(view);
    }

    /** Width of the screen in pixels; defaultWidth when the display reports none. */
    public static int getScreenWidth(int defaultWidth) {
        int width = Resources.getSystem().getDisplayMetrics().widthPixels;
        return width > 0 ? width : defaultWidth;
    }

    public static int dpToPx(int dp) {
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Horizontal and vertical factor from the design screen to this one. */
    private static float[] scale(Context context) {
        Bundle meta = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            meta = info.metaData;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        int designWidth = meta == null ? 0 : meta.getInt("design_width");
        int designHeight = meta == null ? 0 : meta.getInt("design_height");
        if (designWidth <= 0 || designHeight <= 0) {
            return new float[]{1f, 1f};
        }
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return new float[]{metrics.widthPixels / (float) designWidth, metrics.heightPixels / (float) designHeight};
    }
}
