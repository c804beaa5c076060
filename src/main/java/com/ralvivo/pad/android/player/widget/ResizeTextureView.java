/*
 * Sizes a TextureView exactly as ResizeSurfaceView sizes its surface, by handing the same scale
 * and video size to ResizeSurfaceView.measure, so both views give one size for the same inputs.
 */
package com.ralvivo.pad.android.player.widget;

import android.content.Context;
import android.view.TextureView;

/**
 * The texture form of ResizeSurfaceView, used when the player draws into a TextureView (it can
 * also be rotated).
 */
public class ResizeTextureView extends TextureView {

    private int mScreenScale = 1;
    private int mVideoWidth;
    private int mVideoHeight;

    public ResizeTextureView(Context context) {
        super(context);
    }

    /**
     * requestLayout makes onMeasure run again with the new scale.
     */
    public void setScreenScale(int screenScale) {
        mScreenScale = screenScale;
        requestLayout();
    }

    /**
     * A width or height of 0 or less makes any scale other than 1 to 3 fill the whole space the
     * parent gives.
     */
    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = ResizeSurfaceView.measure(mScreenScale, mVideoWidth, mVideoHeight, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }
}
