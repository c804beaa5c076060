/*
 * Hosts live or on-demand playback in a black FrameLayout container. The container holds the
 * display surface (a SurfaceView by default, or a TextureView), the subtitle view, the controller
 * and a shared status overlay. initPlayer puts the display at index 0 and re-adds the subtitles
 * above it, and setVideoController stacks the controller on top, so later overlays cover the
 * video. Entitlement and error prompts are posted to mHandler and shown through one lazily created
 * PlayerStatusView. Fullscreen moves the whole container between this view and the activity's
 * content root, so every child moves with it.
 */
package com.ralvivo.pad.android.player.live;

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

import app.playback.HeartBeatManager;
import app.playback.ViewUtils;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.DrmInfo;
import com.ralvivo.pad.android.player.LiveBaseVideoView;
import com.ralvivo.pad.android.player.PlayerFlags;
import com.ralvivo.pad.android.player.widget.PlayerStatusView;
import com.ralvivo.pad.android.player.widget.ResizeSurfaceView;
import com.ralvivo.pad.android.player.widget.ResizeTextureView;
import com.ralvivo.pad.android.utils.Logger;

import java.io.IOException;

public class LiveDetailVideoView extends LiveBaseVideoView {
    /**
     * Message codes for mHandler; the show methods post these codes instead of changing views
     * directly.
     */
    private static final int MSG_PLAY_VIDEO = 1;
    private static final int MSG_SHOW_BUY = 2;
    private static final int MSG_SHOW_PROGRESS = 3;
    private static final int MSG_SHOW_PRE_BUY = 5;
    private static final int MSG_SHOW_AREA_NO_SUPPORT = 7;
    private static final int MSG_SHOW_DEVICE_CONFLICT = 8;
    private static final int MSG_SHOW_AREA_NO_SUBSCRIBE = 9;
    /**
     * Only startFullScreen and stopFullScreen set this, and each of them returns early when it
     * already matches, so a second call in a row does nothing.
     */
    protected boolean mIsFullScreen;
    /**
     * addDisplay and onVideoSizeChanged read this to pick the SurfaceView or the TextureView path.
     */
    protected boolean mUseSurfaceView;
    protected FrameLayout mPlayerContainer;
    protected ResizeTextureView mTextureView;
    protected ResizeSurfaceView mSurfaceView;
    /**
     * 用来解决来回播放的时候surfaceTextire重新生成问题
     */
    protected SurfaceTexture mSurfaceTexture;
    /**
     * One overlay is reused for errors, buy prompts, the mobile-data prompt and heartbeat failure.
     * It is created on first need and removed before every re-add, because a view can have only
     * one parent.
     */
    protected PlayerStatusView mStatusView;
    /**
     * Only used to resolve error strings in handleMessage, so setActivity must run before any
     * area, subscription or device-conflict message is handled.
     */
    private Activity mActivity;

    public LiveDetailVideoView(Context context) {
        this(context, null);
    }

    public LiveDetailVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The constructor selects the SurfaceView display; initView builds only the container, and
     * initPlayer adds the display itself later.
     */
    public LiveDetailVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mUseSurfaceView = true;
        initView();
    }

    /**
     * Entitlement inputs written by setIsVip and setPurchaseType; checkNetwork and isSingle make
     * their decisions from them.
     */
    private boolean mIsVip = false;
    private boolean mIsPurchase = false;
    private boolean mIsLive = false;
    private String mContentId = "";
    private String mPurchaseType = "";
    private String mPrice = "0";
    private String mCurrency = "";

    /**
     * No Looper is passed, so this handler is bound to the thread that constructs the view.
     * Posting here lets showNeverBuy, showAreaNoSupport and the other show methods be called from
     * any thread, while the overlay changes run on that one thread.
     */
    @SuppressLint("HandlerLeak")
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_VIDEO:
                    start(false);
                    break;
                case MSG_SHOW_BUY:
                    showBuyView(false);
                    break;
                case MSG_SHOW_PROGRESS:
                    mVideoController.showProgress();
                    break;
                case MSG_SHOW_AREA_NO_SUPPORT:
                    showErrorMsg(mActivity.getString(R.string.AREA_NO_SUPPORT_PLAY));
                    break;
                case MSG_SHOW_DEVICE_CONFLICT:
                    showErrorMsg(mActivity.getString(R.string.ACCOUNT_PLAY_IN_OTHER_DEVICE));
                    break;
                case MSG_SHOW_AREA_NO_SUBSCRIBE:
                    showErrorMsg(mActivity.getString(R.string.PRODUCTS_NOT_SALE_IN_REGION));
                    break;
            }
        }
    };

    /**
     * Last scale given to setScreenScale; onVideoSizeChanged reapplies it, so a new video size
     * keeps the chosen scaling.
     */
    protected int mCurrentScreenScale = 1;

    /**
     * Builds only the container. Every player child goes inside it rather than into this view,
     * which lets fullscreen move them as one unit.
     */
    protected void initView() {
        PlayerFlags.currentMode = ViewUtils.getScreenHeight(getContext(), false);
        ViewUtils.getScreenWidth(getContext());

        mPlayerContainer = new FrameLayout(getContext());
        mPlayerContainer.setBackgroundColor(Color.BLACK);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mPlayerContainer, params);

    }

    /**
     * Order matters: the display goes in at index 0, then the subtitle view is removed and
     * appended so it is drawn above the video. Removing it first avoids adding a child that
     * already has a parent.
     */
    @Override
    protected void initPlayer() {
        super.initPlayer();
        addDisplay();
        mPlayerContainer.removeView(mSubtitle);
        mPlayerContainer.addView(mSubtitle);
    }

    /**
     * Each call replaces the previous SurfaceView. At DRM security level L3 or L2 the surface is
     * marked secure, which keeps its content out of screenshots and off non-secure displays; any
     * other level leaves it unsecured.
     */
    private void addSurfaceView() {
        mPlayerContainer.removeView(mSurfaceView);
        mSurfaceView = new ResizeSurfaceView(getContext());
        DrmInfo mDrminfo = new DrmInfo();
        String securityLevel = mDrminfo.getSecurityLevel();
        if (securityLevel.equals("L3") || securityLevel.equals("L2")) {
            mSurfaceView.setSecure(true);
        }
        SurfaceHolder holder = mSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            // The holder is handed to the player on every size or format change, not when the
            // surface is created. If no player exists yet, nothing is attached.
            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
                if (mMediaPlayer != null) {
                    mMediaPlayer.setDisplay(holder);
                }
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }
        });
        holder.setFormat(PixelFormat.RGBA_8888);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        // Index 0 keeps the video beneath the subtitles, the controller and the status overlay,
        // which are added later.
        mPlayerContainer.addView(mSurfaceView, 0, params);
    }

    /**
     * mSurfaceTexture is cleared so that the first texture this new view reports becomes the
     * cached one.
     */
    private void addTextureView() {
        mPlayerContainer.removeView(mTextureView);
        mSurfaceTexture = null;
        mTextureView = new ResizeTextureView(getContext());
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int w, int h) {
                // The first time a texture becomes available, it is cached and the player gets a
                // Surface on it. When the view is later reattached, for example after fullscreen
                // moves the container, the cached texture is put back, so the Surface the player
                // already draws to stays in use.
                if (mSurfaceTexture == null) {
                    mSurfaceTexture = surfaceTexture;
                    if (mMediaPlayer != null) {
                        mMediaPlayer.setSurface(new Surface(surfaceTexture));
                    }
                } else {
                    mTextureView.setSurfaceTexture(mSurfaceTexture);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int w, int h) {

            }

            // Returning false while a texture is cached tells TextureView not to release it, so it
            // can be reused; release() frees it later. The method returns true only when nothing
            // is cached.
            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                return mSurfaceTexture == null;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {

            }
        });
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER);
        mPlayerContainer.addView(mTextureView, 0, params);
    }

    /**
     * Returns false when no controller is set, so the caller handles the back press itself.
     */
    public boolean onBackPressed() {
        return mVideoController != null && mVideoController.onBackPressed();
    }

    /**
     * Removing the overlay and adding it again appends it as the last child, so it sits above the
     * video and the controller.
     */
    private void showErrorMsg(String text) {
        if (null == mStatusView) {
            mStatusView = new PlayerStatusView(getContext());
        }
        mPlayerContainer.removeView(mStatusView);
        mStatusView.showError(text, isFullScreen());
        mStatusView.setBackClick(mBackListener);
        mPlayerContainer.addView(mStatusView);
    }


    @Override
    public void onNetMobile(boolean allowFlow) {
        if (null == mStatusView) {
            mStatusView = new PlayerStatusView(getContext());
        }
        showNetMobileView(allowFlow);
    }

    /**
     * Acts only when an overlay exists: it clears the preview flag, drops the delayed message 4
     * that checkNetwork posts, and removes the overlay.
     */
    public void hindPreView() {
        if (mStatusView != null) {
            mIsPreView = false;
            mHandler.removeMessages(4);
            mPlayerContainer.removeView(mStatusView);
        }
    }

    /**
     * showNetMobileView stores this value, and it is passed back to the listener when the user
     * chooses to continue.
     */
    private boolean mIsFlowAllow;
    /**
     * Requires setAuthBtnClickListener to have been called. The overlay is reset and removed
     * before the listener decides whether to play over mobile data.
     */
    private View.OnClickListener mContinuePlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStatusView.reset();
            mPlayerContainer.removeView(mStatusView);
            mBtnClickListener.onNetMobileSureClick(mIsFlowAllow);
        }
    };

    private View.OnClickListener mCancelPlayListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mStatusView.reset();
            mPlayerContainer.removeView(mStatusView);
        }
    };
    /**
     * Puts the controller into state 10, the same state stopFullScreen sets, before passing on the
     * id of the clicked button.
     */
    private View.OnClickListener mBuyPackageListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            mVideoController.setPlayerState(10);
            if (mBtnClickListener != null) {
                mBtnClickListener.onBtnClick(v.getId());
            }
        }
    };
    /**
     * Outside fullscreen, the overlay's back button does nothing. In fullscreen it returns the
     * container to this view and hides the overlay.
     */
    private View.OnClickListener mBackListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // 返回键按钮
            if (isFullScreen()) {
                stopFullScreen();
                mStatusView.hide();
            }
        }
    };
    /**
     * allowFlow is only stored here; the prompt shows the same message and both buttons whatever
     * its value.
     */
    private void showNetMobileView(boolean allowFlow) {
        if (null == mStatusView) {
            mStatusView = new PlayerStatusView(getContext());
        }
        mPlayerContainer.removeView(mStatusView);
        mIsFlowAllow = allowFlow;
        mStatusView.showNetMobileConfirm(getContext().getString(R.string.player_net_mobile_allow_msg),
                mContinuePlayListener, mCancelPlayListener, true);
        mStatusView.setBackClick(mBackListener);
        mPlayerContainer.addView(mStatusView);
    }

    /**
     * Returns true only for a VIP item that is neither purchased nor in preview, after posting the
     * buy prompt. Example: VIP true, purchased false, preview true posts the pre-buy prompt, posts
     * message 4 one second later, and returns false. Purchased true returns false with no prompt.
     * Non-VIP returns false at once.
     */
    @Override
    public boolean checkNetwork() {
        Logger.logInfo(TAG, "mIsVip:" + mIsVip + "mIsPurchase:" + mIsPurchase + "mIsPreView:" + mIsPreView);
        if (mIsVip) {
            if (mStatusView == null) {
                mStatusView = new PlayerStatusView(getContext());
            }
            if (mIsPurchase) {//已经购买IS_PURCHASE
                return false;
            }
            if (mIsPreView) {
                showPreBuy();
                mHandler.sendEmptyMessageDelayed(4, 1000);
                return false;
            } else {//未购买没有预览
                showNeverBuy();
            }
            return true;
        }
        return false;
    }

    /**
     * Turns the orientation listener on or off immediately; startFullScreen and stopFullScreen
     * also read the flag.
     */
    public LiveDetailVideoView autoRotate(boolean autoRotate) {
        this.mAutoRotate = autoRotate;
        if (autoRotate) {
            orientationEventListener.enable();
        } else {
            orientationEventListener.disable();
        }
        return this;
    }

    protected void addDisplay() {
        if (mUseSurfaceView) {
            addSurfaceView();
        } else {
            addTextureView();
        }
    }

    /**
     * These builder-style setters return this for chaining. This flag makes startPlay register the
     * view with LiveViewManager.
     */
    public LiveDetailVideoView addToPlayerManager() {
        mAddToPlayerManager = true;
        return this;
    }

    public LiveDetailVideoView useSurfaceView() {
        mUseSurfaceView = true;
        return this;
    }

    public LiveDetailVideoView useAndroidMediaPlayer() {
        mUseAndroidMediaPlayer = true;
        return this;
    }

    public LiveDetailVideoView enableCache() {
        mIsCache = true;
        return this;
    }

    /**
     * The old controller is detached first. A non-null controller is bound to this view and added
     * last, so it sits above the display. Passing null only detaches the current controller from
     * the container.
     */
    public LiveDetailVideoView setVideoController(LiveFullController videoController) {
        mPlayerContainer.removeView(mVideoController);
        if (videoController != null) {
            videoController.setMediaPlayer(LiveDetailVideoView.this);
            mVideoController = videoController;
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            mPlayerContainer.addView(mVideoController, params);
        }
        return this;
    }

    /**
     * A null title keeps the previous one.
     */
    public LiveDetailVideoView setTitle(String title) {
        Logger.logError(TAG, title);
        if (title != null) {
            this.mCurrentTitle = title;
        }
        return this;
    }

    public LiveDetailVideoView setUrl(String url) {
        this.mCurrentUrl = url;
        return this;
    }

    /**
     * Stores both the URL and the position that playback should resume from.
     */
    public LiveDetailVideoView skipPositionWhenPlay(String url, int position) {
        this.mCurrentUrl = url;
        this.mCurrentPosition = position;
        return this;
    }

    /**
     * Clears any status overlay before the base class starts, so the video is visible.
     */
    @Override
    public void start(boolean isResume) {
        if (mPlayerContainer != null) {
            mPlayerContainer.removeView(mStatusView);
        }
        super.start(isResume);
    }

    /**
     * confirm is not read here, and the status overlay is left in place.
     */
    @Override
    public void start(boolean isResume, boolean confirm) {
        super.start(isResume);
    }

    /**
     * True only when the purchase type is exactly "2"; the default empty string gives false.
     */
    public boolean isSingle() {
        if (mPurchaseType.equals("2")) {
            return true;
        }
        return false;
    }

    /**
     * When the view is registered, releaseVideoPlayer is called on the manager before this view is
     * set as its current player.
     */
    @Override
    protected void startPlay() {
        if (mAddToPlayerManager) {
            LiveViewManager.instance().releaseVideoPlayer();
            LiveViewManager.instance().setCurrentVideoPlayer(this);
        }
        super.startPlay();
    }

    @Override
    public boolean isFullScreen() {
        return mIsFullScreen;
    }

    /**
     * Both state setters pass the state to the controller, and the state is dropped when no
     * controller is attached.
     */
    @Override
    protected void setPlayState(int playState) {
        if (mVideoController != null) {
            mVideoController.setPlayState(playState);
        }
    }

    @Override
    protected void setPlayerState(int playerState) {
        if (mVideoController != null) {
            mVideoController.setPlayerState(playerState);
        }
    }

    /**
     * Returns early when there is no controller, when no activity is behind the controller's
     * context, or when the view is already fullscreen.
     */
    @Override
    public void startFullScreen() {
        if (mVideoController == null) {
            return;
        }
        Activity activity = ViewUtils.getActivity(mVideoController.getContext());
        if (activity == null || mIsFullScreen) {
            return;
        }

        // Live content only makes the preview overlay visible; other content asks ViewUtils to
        // enter fullscreen.
        if (isLive()) {
            if (isPreView() && mStatusView != null) {
                mStatusView.setViewVisibility(true);
            }
        } else {
            ViewUtils.enterFullScreen(getContext());
        }


        // The container must leave this view before it is added to the activity's content root,
        // since a view can have only one parent; there it fills the window.
        removeView(mPlayerContainer);
        ViewGroup content = activity.findViewById(android.R.id.content);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        content.addView(mPlayerContainer, params);
        if (mAutoRotate) {
            orientationEventListener.enable();
        }
        // The flag is set before the controller is given state 11 and shown.
        mIsFullScreen = true;
        mVideoController.setPlayerState(11);
        mVideoController.show();
    }

    /**
     * Mirror of startFullScreen: the container moves from the content root back into this view,
     * and the controller gets state 10.
     */
    @Override
    public void stopFullScreen() {
        if (mVideoController == null) {
            return;
        }
        Activity activity = ViewUtils.getActivity(mVideoController.getContext());
        if (activity == null) return;
        if (!mIsFullScreen) {
            return;
        }
        // The orientation listener stays on only when auto-rotate was requested.
        if (!mAutoRotate) {
            orientationEventListener.disable();
        }
        if (isLive()) {
            if (isPreView() && mStatusView != null) {
                mStatusView.setViewVisibility(false);
            }
        } else {
            ViewUtils.exitFullScreen(mVideoController.getContext());
        }

        // The container is removed from the content root before it is added back here, for the
        // same single-parent reason.
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.removeView(mPlayerContainer);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        addView(mPlayerContainer, params);
        mIsFullScreen = false;
        if (mVideoController != null) {
            mVideoController.setPlayerState(10);
        }
    }

    @Override
    public void resume() {
        super.resume();
    }

    /**
     * 按钮点击与播放完成回调
     */
    public interface AuthBtnClickListener {
        void onCompletion();

        void onBtnClick(int viewId);

        void onNetMobileSureClick(boolean isSubscribe);

    }

    private AuthBtnClickListener mBtnClickListener;

    /**
     * The base class handles completion first; then the listener is told.
     */
    @Override
    public void onCompletion() {
        super.onCompletion();
        if (mBtnClickListener != null) {
            mBtnClickListener.onCompletion();
        }
    }

    public void setActivity(Activity mActivity) {
        this.mActivity = mActivity;
    }

    /**
     * Posts MSG_SHOW_BUY, whose handler calls showBuyView(false), so the prompt shows the
     * on-demand rental message.
     */
    @Override
    public void showNeverBuy() {
        mHandler.sendEmptyMessage(MSG_SHOW_BUY);
    }

    /**
     * Stops playback and the heartbeat before showing the heartbeat-failure overlay. Fullscreen is
     * left afterwards, and because the overlay is inside the container it comes back with it.
     */
    @Override
    public void showHeartView() {
        stopPlayback();
        HeartBeatManager.getInstance().stop();
        if (null == mStatusView) {
            mStatusView = new PlayerStatusView(getContext());
        }
        mPlayerContainer.removeView(mStatusView);
        mPlayerContainer.addView(mStatusView);
        mStatusView.setBackClick(mBackListener);
        mStatusView.showHeart();
        if (isFullScreen()) {
            stopFullScreen();
        }
    }

    @Override
    public void showPreBuy() {
        mHandler.sendEmptyMessage(MSG_SHOW_PRE_BUY);
    }

    /**
     * isLive chooses between the time-shift message and the rental message. In fullscreen the
     * overlay is put in full-screen mode; otherwise hide() is called on it. In both cases it is
     * then re-added on top.
     */
    public void showBuyView(boolean isLive) {
        if (mStatusView == null) {
            mStatusView = new PlayerStatusView(getContext());
        }
        mPlayerContainer.removeView(mStatusView);
        mStatusView.showBuy(mCurrentTitle, isLive ?
                        getContext().getString(R.string.live_time_shift_msg):
                        getContext().getString(R.string.vod_watch_after_rental),
                mBuyPackageListener);
        mStatusView.setBackClick(mBackListener);
        if (isFullScreen()) {
            mStatusView.showFullScreenMode();
        } else {
            mStatusView.hide();
        }
        mPlayerContainer.addView(mStatusView);
    }

    /**
     * 区域不支持播放
     */
    @Override
    public void showAreaNoSupport() {
        mHandler.sendEmptyMessage(MSG_SHOW_AREA_NO_SUPPORT);
    }

    /**
     * Like showAreaNoSupport, this only posts a message; the text is resolved through mActivity
     * when the message is handled.
     */
    @Override
    public void showAreaNoSubscribe() {
        mHandler.sendEmptyMessage(MSG_SHOW_AREA_NO_SUBSCRIBE);
    }

    @Override
    public void showDeviceConflict() {
        mHandler.sendEmptyMessage(MSG_SHOW_DEVICE_CONFLICT);
    }

    public void setPurchaseType(String purchaseType) {
        mPurchaseType = purchaseType;
    }

    public void setIsLive(boolean isLive) {
        mIsLive = isLive;
    }

    @Override
    public boolean isLive() {
        return mIsLive;
    }

    @Override
    public boolean isPlayList() {
        return false;
    }

    /**
     * Entitlement inputs for checkNetwork; the content id and the price are stored with them.
     */
    public LiveDetailVideoView setIsVip(boolean isVip, String price, String contentId, boolean isPurchase) {
        mIsVip = isVip;
        mContentId = contentId;
        mPrice = price;
        mIsPurchase = isPurchase;
        return this;
    }

    public LiveDetailVideoView setIsPreView(boolean isPreView) {
        mIsPreView = isPreView;
        return this;
    }

    @Override
    public boolean isPreView() {
        return mIsPreView;
    }

    public void setAuthBtnClickListener(AuthBtnClickListener listener) {
        mBtnClickListener = listener;
    }

    public void setPrice(String price) {
        mPrice = price;
    }

    @Override
    public String getPlayUrl() {
        return mCurrentUrl;
    }

    /**
     * Only stores the position as the resume point, the same field skipPositionWhenPlay writes.
     */
    @Override
    public void setProgress(int timeStamp) {
        mCurrentPosition = timeStamp;
    }

    public void setmCurrency(String currency) {
        mCurrency = currency;
    }

    /**
     * An IOException is printed and reported through onError; mMediaPlayer must already exist.
     */
    @Override
    public void setDataSource(String path) {
        try {
            mMediaPlayer.setDataSource(path);
        } catch (IOException e) {
            e.printStackTrace();
            onError();
        }
    }

    /**
     * videoLevel is used as the new play URL. The current position is read first and stored with
     * it, the DRM data from setDrmData is applied again, and then the player switches. Example: at
     * position 120000, switching to URL B stores mCurrentUrl = B and mCurrentPosition = 120000,
     * then calls switchUrl(B, 120000). Before a player exists, nothing happens.
     */
    @Override
    public void setResolution(String videoLevel) {
        if (mMediaPlayer == null) {
            return;
        }
        int currentPosition = getCurrentPosition();
        skipPositionWhenPlay(videoLevel, currentPosition);
        mMediaPlayer.initDataSource(mAuthUrl, mCode);
        mMediaPlayer.switchUrl(videoLevel, currentPosition);
    }

    @Override
    public void playSubtitleVideo(String subtitlePath, String subTitleScheme, int trackIndex) {
        mMediaPlayer.playSubtitleVideo(subtitlePath, subTitleScheme, trackIndex);
    }

    /**
     * The scale is kept for later size changes and applied to whichever display views exist.
     */
    @Override
    public void setScreenScale(int screenScale) {
        mCurrentScreenScale = screenScale;
        if (mSurfaceView != null) {
            mSurfaceView.setScreenScale(screenScale);
        }
        if (mTextureView != null) {
            mTextureView.setScreenScale(screenScale);
        }
    }

    /**
     * Stores the values that setResolution later passes to initDataSource; the encryption type
     * keeps its previous value.
     */
    @Override
    public void setDrmData(String authUrl, String code) {
        this.mAuthUrl = authUrl;
        this.mCode = code;
    }

    @Override
    public void setDrmData(String mAuthUrl, String mEncryptionType, String mCode) {
        this.mAuthUrl = mAuthUrl;
        this.mCode = mCode;
        this.mEncryptionType = mEncryptionType;
    }

    @Override
    public void playAuth() {
    }

    @Override
    public void playVolTrack(String volTrack) {
        mMediaPlayer.switchAudioTrack(volTrack);
    }

    /**
     * After the base release, the display views and the overlay are removed. The cached
     * SurfaceTexture is released here because the destroyed callback kept it alive. The controller
     * and subtitle views stay in the container.
     */
    @Override
    public void release() {
        super.release();
        mPlayerContainer.removeView(mTextureView);
        mPlayerContainer.removeView(mSurfaceView);
        mPlayerContainer.removeView(mStatusView);
        if(mSurfaceTexture != null){
            mSurfaceTexture.release();
            mSurfaceTexture = null;
        }
    }

    /**
     * The stored scale is reapplied with every new video size, on whichever display type
     * mUseSurfaceView selects.
     */
    @Override
    public void onVideoSizeChanged(int width, int height) {
        if (mUseSurfaceView) {
            mSurfaceView.setScreenScale(mCurrentScreenScale);
            mSurfaceView.setVideoSize(width, height);
        } else {
            mTextureView.setScreenScale(mCurrentScreenScale);
            mTextureView.setVideoSize(width, height);
        }
    }

    @Override
    public void onMiddle() {

    }

    /**
     * Only a TextureView is rotated this way; with a SurfaceView the rotation info is ignored.
     */
    @Override
    public void onInfo(int what, int extra) {
        super.onInfo(what, extra);
        // what == 1: 视频旋转角度变化
        if (what == 1 && mTextureView != null) {
            mTextureView.setRotation(extra);
        }
    }

    /**
     * The first error triggers one silent retry and sets mIsErrorRetry; after that, errors show
     * the controller's retry button.
     */
    @Override
    public void onError() {
        super.onError();
        if (mIsErrorRetry) {
            mVideoController.hintProgress();
            mVideoController.showErrorRetry(true);
        } else {
            mIsErrorRetry = true;
            retryPlay();
        }
    }
}
