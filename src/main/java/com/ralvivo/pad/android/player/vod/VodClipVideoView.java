/*
 * A video view for clips that builds a black, full-size container inside itself and places the
 * render view (a SurfaceView or TextureView, chosen by mUseSurfaceView), the subtitle view and the
 * controller in it. When the base class calls initPlayer, the display is added, and once its
 * surface is ready the surface callbacks hand it to mMediaPlayer. Full screen moves that one
 * container between this view and the activity's content view, so the player and its surface are
 * not recreated; mIsFullScreen records where the container is. Play and player states are passed
 * on to the controller, an error triggers one automatic retry, and a resolution change reloads the
 * DRM data source and resumes at the current position.
 */
package com.ralvivo.pad.android.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.playback.ViewUtils;

import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.player.PlayerFlags;
import com.ralvivo.pad.android.player.VodBaseVideoView;
import com.ralvivo.pad.android.player.widget.PlayerStatusView;
import com.ralvivo.pad.android.player.widget.ResizeSurfaceView;
import com.ralvivo.pad.android.player.widget.ResizeTextureView;
import com.ralvivo.pad.android.utils.Logger;

import java.io.IOException;

/**
 * 播放器控制类
 */

public class VodClipVideoView extends VodBaseVideoView {

    /**
     * Parent of the display, subtitle and controller; only this container is moved on full-screen
     * changes, so all its children move together.
     */
    protected FrameLayout mPlayerContainer;
    /**
     * True only while the container sits in the activity's content view; it stops full screen from
     * being entered or left twice.
     */
    protected boolean mIsFullScreen;

    /**
     * Holds the first texture the TextureView produces; when the view becomes available again
     * after being moved, this texture is put back instead of giving the player a new Surface.
     */
    protected SurfaceTexture mSurfaceTexture;          //控制全屏切换后确保视频不重新初始化
    //各种状态下的布局
    protected PlayerStatusView mStatusView;       //loading布局

    protected ResizeSurfaceView mSurfaceView;
    protected ResizeTextureView mTextureView;
    /**
     * Scale mode passed to whichever render view exists; it stays 1 until setScreenScale is called
     * and is reapplied on each video size change.
     */
    protected int mCurrentScreenScale = 1;

    //切换渲染器
    protected boolean mUseSurfaceView = true;

    /**
     * Activity that the back and cancel listeners finish; while it is null, those listeners finish
     * nothing.
     */
    private Activity mActivity;

    public VodClipVideoView(Context context) {
        this(context, null);
    }

    public VodClipVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so the container exists before initPlayer or setVideoController
     * try to add children to it.
     */
    public VodClipVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * 初始化View
     */
    protected void initView() {
        PlayerFlags.currentMode = ViewUtils.getScreenHeight(getContext(), false);
        ViewUtils.getScreenWidth(getContext());
        mPlayerContainer = new FrameLayout(getContext());
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        // -1 is MATCH_PARENT, so the container fills this view in both directions.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        this.addView(mPlayerContainer, params);
    }

    @Override
    protected void initPlayer() {
        super.initPlayer();
        addDisplay();
        // Removing and re-adding the subtitle puts it above the display, which sits at index 0 of
        // the container.
        mPlayerContainer.removeView(mSubtitle);
        mPlayerContainer.addView(mSubtitle);
    }

    /**
     * 添加显示器
     */
    protected void addDisplay() {
        if (mUseSurfaceView) {
            addSurfaceView();
        } else {
            addTextureView();
        }
    }

    /**
     * 添加SurfaceView
     */
    private void addSurfaceView() {
        // Drops any earlier SurfaceView so that repeated initPlayer calls leave a single display
        // in the container.
        mPlayerContainer.removeView(mSurfaceView);
        mSurfaceView = new ResizeSurfaceView(getContext());
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // The display is bound on surfaceChanged, which follows creation and carries the
                // size; if the player is still null then, nothing is bound until the next change.
                if (mMediaPlayer != null)
                    mMediaPlayer.setDisplay(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {

            }
        });
        holder.setFormat(PixelFormat.RGBA_8888);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        // Index 0 keeps the video beneath the subtitle and the controller.
        mPlayerContainer.addView(mSurfaceView, 0, params);
    }

    /**
     * 添加TextureView
     */
    private void addTextureView() {
        mPlayerContainer.removeView(mTextureView);
        // Cleared so that the new view's first available texture becomes the player's surface
        // rather than an older one.
        mSurfaceTexture = null;
        mTextureView = new ResizeTextureView(getContext());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // A saved texture means the view was reattached, so the existing texture is
                // reinstalled and playback keeps drawing on the same surface.
                if (mSurfaceTexture != null) {
                    mTextureView.setSurfaceTexture(mSurfaceTexture);
                } else {
                    mSurfaceTexture = surfaceTexture;
                    if (mMediaPlayer != null)
                        mMediaPlayer.setSurface(new Surface(surfaceTexture));
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int i, int i1) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                // Returns true, so the system releases the texture, only when none is saved; while
                // one is saved it is kept alive for reuse, and release() frees it.
                return mSurfaceTexture == null;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        mPlayerContainer.addView(mTextureView, 0, params);
    }

    public VodClipVideoView setVideoController(BaseVideoController controller) {
        // The old controller leaves the container first; with a null argument it is only removed,
        // and mVideoController still refers to it.
        mPlayerContainer.removeView(mVideoController);
        if (controller != null) {

            controller.setMediaPlayer(this);
            mVideoController = controller;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT);
            // Added after the children already present, so it sits on top of them.
            mPlayerContainer.addView(mVideoController, params);
        }
        return this;
    }

    public VodClipVideoView setUrl(String url) {
        // Only stored here; getPlayUrl returns it.
        mCurrentUrl = url;
        return this;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * 全屏，将mPlayerContainer从本View中移除，然后添加到content布局中。
     * 达到全屏的效果
     */
    @Override
    public void startFullScreen() {
        // The activity is found through the controller's context, so full screen needs a
        // controller.
        if (mVideoController == null) return;
        Activity activity = ViewUtils.getActivity(mVideoController.getContext());
        if (activity == null || mIsFullScreen) return;

        // The container is moved into android.R.id.content with MATCH_PARENT, so it covers the
        // window while the player and surfaces stay the same.
        ViewUtils.enterFullScreen(getContext());
        this.removeView(mPlayerContainer);
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        contentView.addView(mPlayerContainer, params);
        // The orientation listener runs in full screen only when auto-rotate is on.
        if (mAutoRotate) orientationEventListener.enable();
        mIsFullScreen = true;
        // 11：全屏状态
        mVideoController.setPlayerState(11);
    }

    @Override
    public void stopFullScreen() {
        if (mVideoController == null) return;
        Activity activity = ViewUtils.getActivity(mVideoController.getContext());
        if (activity == null) return;
        if (!mIsFullScreen) return;
        // Leaving full screen turns the listener off unless auto-rotate needs it kept running.
        if (!mAutoRotate) orientationEventListener.disable();
        ViewUtils.exitFullScreen(activity);
        ViewGroup contentView = (ViewGroup) activity.findViewById(android.R.id.content);
        contentView.removeView(mPlayerContainer);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        // The container returns to this view, which restores the normal layout without rebuilding
        // the display.
        this.addView(mPlayerContainer, params);
        mIsFullScreen = false;
        // 10：普通状态
        if (mVideoController != null)
            mVideoController.setPlayerState(10);
    }

    /**
     * 设置是否自动旋转，开启时启用屏幕方向监听，关闭时停用
     */
    public VodClipVideoView autoRotate(boolean autoRotate) {
        this.mAutoRotate = autoRotate;
        if (mAutoRotate) orientationEventListener.enable();
        else orientationEventListener.disable();
        return this;
    }

    public VodClipVideoView setTitle(String title) {
        // The title is logged at error level even when it is null; a null title leaves the
        // previous one in place.
        Logger.logError(TAG, title);
        if (title != null) {
            mCurrentTitle = title;
        }
        return this;
    }


    @Override
    protected void setPlayState(int playState) {
        if (mVideoController != null) mVideoController.setPlayState(playState);
    }

    @Override
    protected void setPlayerState(int playerState) {
        if (mVideoController != null) mVideoController.setPlayerState(playerState);
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
    }

    @Override
    public void retryPlay() {
        // Stops the current player, then starts again with both flags false.
        stopPlayer();
        start(false, false);
    }

    private View.OnClickListener mCancelPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Hides and removes the status view, then finishes the activity if one is set.
            mStatusView.hide();
            mPlayerContainer.removeView(mStatusView);
            if (mActivity != null) mActivity.finish();
        }
    };

    private View.OnClickListener mBackListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Back leaves full screen first, and the activity is finished only when the view is in
            // normal mode.
            if (isFullScreen()) {
                stopFullScreen();
            } else if (mActivity != null) {
                mActivity.finish();
            }
        }
    };

    /**
     * 释放资源
     */
    @Override
    public void release() {
        // Base release runs first, then the render views and the status view leave the container;
        // the saved texture is freed here because the destroy callback kept it alive.
        super.release();
        mPlayerContainer.removeView(mTextureView);
        mPlayerContainer.removeView(mSurfaceView);
        mPlayerContainer.removeView(mStatusView);

        if (mSurfaceTexture != null) {
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    @Override
    public void onError() {
        super.onError();
        // mIsErrorRetry allows one automatic retry: the first error sets it and restarts, and any
        // later error shows the controller's retry UI instead, since this class never clears the
        // flag.
        if (!mIsErrorRetry) {
            mIsErrorRetry = true;
            retryPlay();
        } else if (mVideoController != null) {
            mVideoController.hintProgress();
            mVideoController.showErrorRetry(true);
        }
    }

    @Override
    public void playVolTrack(String index) {
        mMediaPlayer.switchAudioTrack(index);
    }

    @Override
    public void setScreenScale(int screenScale) {
        // Stored so onVideoSizeChanged can reapply it, and applied to each render view that
        // currently exists.
        mCurrentScreenScale = screenScale;
        if (mSurfaceView != null) {
            mSurfaceView.setScreenScale(mCurrentScreenScale);
        }
        if (mTextureView != null) {
            mTextureView.setScreenScale(mCurrentScreenScale);
        }
    }

    /**
     * 设置播放地址
     */
    @Override
    public void setDataSource(String path) {
        // An IOException from the player is printed and not rethrown, so the caller gets no sign
        // of failure.
        try {
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setDrmData(String authUrl, String msCode) {
        // Stored for setResolution; this overload leaves mEncryptionType unchanged.
        mAuthUrl = authUrl;
        mCode = msCode;
    }

    @Override
    public void setDrmData(String authUrl, String encryptionType, String msCode) {
        mAuthUrl = authUrl;
        mCode = msCode;
        mEncryptionType = encryptionType;
    }

    @Override
    public void setResolution(String resolutionName) {
        if (null == mMediaPlayer)
            return;
        // The position is read before the DRM call so switchUrl resumes at the same point.
        // mEncryptionType must not be null here because it is dereferenced.
        int progress = getCurrentPosition();
        // An empty encryption type selects the plain data source; any other value selects the
        // encrypted one.
        if (mEncryptionType.isEmpty()) {
            mMediaPlayer.initDataSource(mAuthUrl, mCode);
        } else {
            mMediaPlayer.initEncryptedDataSource(mAuthUrl, mEncryptionType, mCode);
        }
        mMediaPlayer.switchUrl(resolutionName, progress);
    }

    @Override
    public boolean checkNetwork() {
        // This clip player reports fixed values: no network check, not live and not a playlist.
        return false;
    }

    @Override
    public void onNetMobile(boolean moblie) {

    }

    @Override
    public boolean isLive() {
        return false;
    }

    @Override
    public boolean isPreView() {
        return mIsPreView;
    }

    @Override
    public boolean isPlayList() {
        return false;
    }

    @Override
    public void playSubtitleVideo(String nimUrl, String nimId, int nimToken) {

    }

    @Override
    public void showPreBuy() {

    }

    @Override
    public void showHeartView() {

    }

    @Override
    public void showNeverBuy() {

    }

    @Override
    public void showDeviceConflict() {

    }

    @Override
    public void showAreaNoSubscribe() {

    }

    @Override
    public void showAreaNoSupport() {
    }

    /**
     * Returns true only when a controller exists and handles the back press itself.
     */
    public boolean onBackPressed() {
        return mVideoController != null
                && mVideoController.onBackPressed();
    }

    @Override
    public void onMiddle() {

    }

    @Override
    public void onVideoSizeChanged(int width, int height) {
        // The scale is set before the new video size, so the view measures with the current mode;
        // mUseSurfaceView chooses which view gets both.
        if (mUseSurfaceView) {
            mSurfaceView.setScreenScale(mCurrentScreenScale);
            mSurfaceView.setVideoSize(width, height);
        } else {
            mTextureView.setScreenScale(mCurrentScreenScale);
            mTextureView.setVideoSize(width, height);
        }
    }


    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    start(false, false);
                    break;
            }
        }
    };


    @Override
    public void playAuth() {

    }

    @Override
    public String getPlayUrl() {
        return mCurrentUrl;
    }

    @Override
    public void onInfo(int what, int extra) {
        super.onInfo(what, extra);
        // 10001：视频旋转角度变化，extra为旋转角度
        if (what == 10001) {
            // Only the TextureView is rotated by the angle reported in extra.
            if (mTextureView != null)
                mTextureView.setRotation(extra);
        }
    }

    @Override
    public void setProgress(int progress) {
        // Only records the position; the player is not told to seek here.
        this.mCurrentPosition = progress;
    }

}
