package com.ralvivo.pad.android.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;

/**
 * Grows a selected item around its centre and shrinks it back. The end size is kept.
 */
public class AnimationUtil {

    private static final long DURATION_MS = 200;

    public static void zoomIn(View view, float scale) {
        scale(view, 1f, scale);
    }

    /**
     * scale is the size the view was zoomed to; it returns from there to its normal size.
     */
    public static void zoomOut(View view, float scale) {
        scale(view, scale, 1f);
    }

    private static void scale(View view, float from, float to) {
        ScaleAnimation animation = new ScaleAnimation(from, to, from, to,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setDuration(DURATION_MS);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }
}
