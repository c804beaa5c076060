/*
 * Shows or hides an ImageView and starts or stops the AnimationDrawable set as its drawable. The
 * view's drawable must be an AnimationDrawable, or the cast throws ClassCastException. Each start
 * or stop is posted to the view's queue and runs on a later turn of the main loop, not
 * immediately.
 */
package com.ralvivo.pad.android.utils;

import android.graphics.drawable.AnimationDrawable;
import android.widget.ImageView;

public class FrameAnimationUtils {
    public static void startFrameAnimation(ImageView imageView){
        ViewVisibility.show(imageView);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animationDrawable.start();
            }
        });
    }

    /**
     * The view is hidden at once, while the animation keeps running until the posted stop
     * executes.
     */
    public static void stopFrameAnimation(ImageView imageView){
        ViewVisibility.hide(imageView);
        AnimationDrawable animationDrawable = (AnimationDrawable) imageView.getDrawable();
        imageView.post(new Runnable() {
            @Override
            public void run() {
                animationDrawable.stop();
            }
        });
    }
}
