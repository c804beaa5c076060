package com.ralvivo.pad.android.player.widget;

import android.content.Context;
import android.view.SurfaceView;
import android.view.View;

/**
 * The video surface, sized by the screen scale chosen in the settings panel: 1 16:9, 2 4:3,
 * 3 fill the player, 4 the video's own aspect ratio. Each keeps the picture inside the player.
 */
public class ResizeSurfaceView extends SurfaceView {

    private int mScreenScale = 1;
    private int mVideoWidth;
    private int mVideoHeight;

    public ResizeSurfaceView(Context context) {
        super(context);
    }

    public void setScreenScale(int screenScale) {
        mScreenScale = screenScale;
        requestLayout();
    }

    public void setVideoSize(int videoWidth, int videoHeight) {
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = measure(mScreenScale, mVideoWidth, mVideoHeight, widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(size[0], size[1]);
    }

    /** Width and height for the scale within the space the specs give, e.g. 16:9 in 1280×800 is 1280×720. */
    static int[] measure(int screenScale, int videoWidth, int videoHeight, int widthSpec, int heightSpec) {
        int width = View.MeasureSpec.getSize(widthSpec);
        int height = View.MeasureSpec.getSize(heightSpec);
        float ratio;
        switch (screenScale) {
            case 1:
                ratio = 16f / 9f;
                break;
            case 2:
                ratio = 4f / 3f;
                break;
            case 3:
                return new int[]{width, height};
            default:
                if (videoWidth <= 0 || videoHeight <= 0) {
                    return new int[]{width, height};
                }
                ratio = (float) videoWidth / videoHeight;
        }
        if (height == 0 || width < height * ratio) {
            return new int[]{width, Math.round(width / ratio)};
        }
        return new int[]{Math.round(height * ratio), height};
    }
}
