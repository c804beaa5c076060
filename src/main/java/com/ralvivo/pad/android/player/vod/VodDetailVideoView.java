/*
 * Hosts the video-on-demand player on a detail screen. It builds a container frame that holds a
 * SurfaceView or TextureView display, a controller and a status overlay, and moves that container
 * into the activity's layout and back for full screen. checkNetwork is the paywall: for a VIP
 * title that has not been purchased, it either blocks playback with a buy prompt or starts a
 * preview. During a preview, a Handler polls the position once a second until the preview limit
 * stops the player. Most show* methods only post messages, so the overlays are built when mHandler
 * handles them. The chained setters return this, and their values are read later by checkNetwork
 * and the preview loop.
 */
package com.ralvivo.pad.android.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.playback.HeartBeatManager;
import app.playback.ViewUtils;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.player.DrmInfo;
import com.ralvivo.pad.android.player.PlayerFlags;
import com.ralvivo.pad.android.player.VodBaseVideoView;
import com.ralvivo.pad.android.player.widget.PlayerStatusView;
import com.ralvivo.pad.android.player.widget.ResizeSurfaceView;
import com.ralvivo.pad.android.player.widget.ResizeTextureView;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.Logger;

import java.io.IOException;

public class VodDetailVideoView extends VodBaseVideoView {
    /**
     * Message codes that handleMessage dispatches on msg.what, so each value must stay distinct.
     */
    public static final int MSG_LIVE_TIME = 6;
    public static final int MSG_PLAY_VIDEO = 1;
    public static final int MSG_PROGRESS_LISTENER = 4;
    public static final int MSG_SHOW_AREA_NO_SUBSCRIBE = 9;
    public static final int MSG_SHOW_AREA_NO_SUPPORT = 7;
    public static final int MSG_SHOW_BUY = 2;
    public static final int MSG_SHOW_DEVICE_CONFLICT = 8;
    public static final int MSG_SHOW_PRE_BUY = 5;
    public static final int MSG_SHOW_PROGRESS = 3;
    private Activity mActivity;
    private OnPlayerBtnClickListener mBtnClickListener;
    private boolean mIsFlowAllow;
    protected boolean mIsFullScreen;
    protected FrameLayout mPlayerContainer;
    protected PlayerStatusView mStatusView;
    protected SurfaceTexture mSurfaceTexture;
    protected ResizeSurfaceView mSurfaceView;
    protected ResizeTextureView mTextureView;
    /**
     * Scale mode that setScreenScale pushes to whichever display exists; onVideoSizeChanged
     * applies it again on every size change.
     */
    protected int mCurrentScreenScale = 1;
    /**
     * Milliseconds left in the MSG_LIVE_TIME countdown; each tick subtracts 1000.
     */
    private long mPreTime = 0;
    private boolean mIsVip = false;
    private boolean mIsPurchase = false;
    /**
     * Chooses the display type in addDisplay and onVideoSizeChanged; it starts as true, and
     * useSurfaceView sets it true again.
     */
    protected boolean mUseSurfaceView = true;
    /**
     * isSingle compares this with "2"; because it starts empty, isSingle is false until
     * setPurchaseType is called.
     */
    private String mPurchaseType = "";
    private String mPrice = "0";
    private String mCurrency = "$";

    /**
     * A Handler built with no looper argument binds to the looper of the thread that constructs
     * the view, so messages posted by the show* methods run their UI work there.
     */
    @SuppressLint({"HandlerLeak"})
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_VIDEO:
                    VodDetailVideoView.this.start(false, false);
                    return;
                case MSG_SHOW_BUY:
                    VodDetailVideoView.this.showBuyView();
                    return;
                case MSG_SHOW_PROGRESS:
                    VodDetailVideoView.this.mVideoController.showProgress();
                    return;
                case MSG_PROGRESS_LISTENER:
                    // Poll the preview position every second until the preview limit is reached
                    if (!VodDetailVideoView.this.setPreViewTime(AppSettings.getInstance().getVodDuration()*1000)) {
                        // Reposts itself every second while setPreViewTime returns false. The
                        // chain ends once the preview stops or hindPreView removes pending message
                        // MSG_PROGRESS_LISTENER.
                        VodDetailVideoView.this.mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_LISTENER, 1000);
                        return;
                    }
                    return;
                case MSG_SHOW_PRE_BUY:
                    VodDetailVideoView.this.showPreView();
                    return;
                case MSG_LIVE_TIME:
                    // Countdown that reposts while time remains: a start of 3000 ticks to 2000,
                    // then 1000, and at 0 it stops the player and posts the buy prompt.
                    VodDetailVideoView.this.mPreTime -= 1000;
                    if (VodDetailVideoView.this.mPreTime > 0) {
                        VodDetailVideoView.this.mHandler.sendEmptyMessageDelayed(MSG_LIVE_TIME, 1000);
                        return;
                    }
                    // Clamped because a start value that is not a multiple of 1000 goes negative,
                    // for example 1500 becomes 500 and then -500.
                    VodDetailVideoView.this.mPreTime = 0L;
                    VodDetailVideoView.this.stopPlayer();
                    VodDetailVideoView.this.showNeverBuy();
                    return;
                case MSG_SHOW_AREA_NO_SUPPORT:
                    // The text is read through mActivity, so setActivity must have run before
                    // these messages are handled.
                    VodDetailVideoView.this.showErrorMsg(VodDetailVideoView.this.mActivity.getString(R.string.AREA_NO_SUPPORT_PLAY));
                    return;
                case MSG_SHOW_DEVICE_CONFLICT:
                    VodDetailVideoView.this.showErrorMsg(VodDetailVideoView.this.mActivity.getString(R.string.ACCOUNT_PLAY_IN_OTHER_DEVICE));
                    return;
                case MSG_SHOW_AREA_NO_SUBSCRIBE:
                    VodDetailVideoView.this.showErrorMsg(VodDetailVideoView.this.mActivity.getString(R.string.PRODUCTS_NOT_SALE_IN_REGION));
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Confirm button of the mobile-data prompt: it clears and detaches the overlay, then passes
     * back the isAllow value that showNetMobileView stored.
     */
    private OnClickListener mContinuePlayListener = new OnClickListener() {
        public void onClick(View v) {
            VodDetailVideoView.this.mStatusView.reset();
            VodDetailVideoView.this.mPlayerContainer.removeView(VodDetailVideoView.this.mStatusView);
            VodDetailVideoView.this.mBtnClickListener.onNetMobileSureClick(VodDetailVideoView.this.mIsFlowAllow);
        }
    };
    /**
     * Cancel on the mobile-data prompt finishes the host activity instead of just closing the
     * overlay.
     */
    private OnClickListener mCancelPlayListener = new OnClickListener() {
        public void onClick(View v) {
            VodDetailVideoView.this.mStatusView.reset();
            VodDetailVideoView.this.mPlayerContainer.removeView(VodDetailVideoView.this.mStatusView);
            if (VodDetailVideoView.this.mActivity != null) {
                VodDetailVideoView.this.mActivity.finish();
            }
        }
    };
    /**
     * Buy button on the rental overlay: it sets controller state 10 and leaves the purchase itself
     * to the listener.
     */
    private OnClickListener mBuyPackageListener = new OnClickListener() {
        public void onClick(View v) {
            VodDetailVideoView.this.mVideoController.setPlayerState(10);
            if (VodDetailVideoView.this.mBtnClickListener != null) {
                VodDetailVideoView.this.mBtnClickListener.onAuthBtnClick();
            }
        }
    };
    /**
     * Back arrow on every status overlay: the first press leaves full screen, and only a press
     * from the normal layout finishes the activity.
     */
    private OnClickListener mBackListener = new OnClickListener() {
        public void onClick(View v) {
            if (VodDetailVideoView.this.isFullScreen()) {
                VodDetailVideoView.this.stopFullScreen();
            } else if (VodDetailVideoView.this.mActivity != null) {
                VodDetailVideoView.this.mActivity.finish();
            }
        }
    };

    public VodDetailVideoView(Context context) {
        this(context, null);
    }

    public VodDetailVideoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodDetailVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    /**
     * Stores the screen height in the shared PlayerFlags.currentMode and puts every player child
     * into mPlayerContainer, which is the single view moved in and out of full screen.
     */
    protected void initView() {
        PlayerFlags.currentMode = ViewUtils.getScreenHeight(getContext(), false);
        ViewUtils.getScreenWidth(getContext());
        this.mPlayerContainer = new FrameLayout(getContext());
        this.mPlayerContainer.setBackgroundColor(-16777216);
        addView(this.mPlayerContainer, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Detaches the old controller first; passing null only removes it from the container, and
     * mVideoController keeps its old reference.
     */
    public VodDetailVideoView setVideoController(BaseVideoController mediaController) {
        this.mPlayerContainer.removeView(this.mVideoController);
        if (mediaController != null) {
            mediaController.setMediaPlayer(this);
            this.mVideoController = mediaController;
            this.mPlayerContainer.addView(this.mVideoController, new FrameLayout.LayoutParams(-1, -1));
        }
        return this;
    }

    /**
     * Enables or disables orientation listening right away, not only when full screen next
     * changes.
     */
    public VodDetailVideoView autoRotate(boolean autoRotate) {
        this.mAutoRotate = autoRotate;
        if (this.mAutoRotate) {
            this.orientationEventListener.enable();
        } else {
            this.orientationEventListener.disable();
        }
        return this;
    }

    public VodDetailVideoView setUrl(String url) {
        this.mCurrentUrl = url;
        return this;
    }

    /**
     * Stores the URL and a resume position together; setResolution calls this to record where
     * playback was before it switches streams.
     */
    public VodDetailVideoView skipPositionWhenPlay(String url, int position) {
        this.mCurrentUrl = url;
        this.mCurrentPosition = position;
        return this;
    }

    /**
     * A null title keeps the previous one, but it is still passed to the error log first.
     */
    public VodDetailVideoView setTitle(String title) {
        Logger.logError(TAG, title);
        if (title != null) {
            this.mCurrentTitle = title;
        }
        return this;
    }

    public VodDetailVideoView setVideoTime(String time) {
        if (time != null) {
            this.mVideoTime = time;
        }
        return this;
    }

    public VodDetailVideoView setIsPreView(boolean is) {
        this.mIsPreView = is;
        return this;
    }

    /**
     * Sets the three values checkNetwork reads: when isVip is true and isPurchase is false, the
     * paywall applies.
     */
    public VodDetailVideoView setIsVip(boolean isVip, String price, boolean isPurchase) {
        this.mIsVip = isVip;
        this.mPrice = price;
        this.mIsPurchase = isPurchase;
        return this;
    }

    public void setPurchaseType(String type) {
        this.mPurchaseType = type;
    }

    public void setPrice(String price) {
        this.mPrice = price;
    }

    public void setCurrency(String currency) {
        this.mCurrency = currency;
    }

    /**
     * If no preview length was set, the full duration is used; the controller gets it in whole
     * seconds through integer division, so 95500 ms shows as 95.
     */
    private void showPreView() {
        if (this.mVideoController != null) {
            if (this.mVodPreDuration == 0) {
                this.mVodPreDuration = getDuration();
            }
            this.mVideoController.setPreView(true, this.mVodPreDuration / 1000);
        }
    }

    /**
     * Ends preview mode. Removing pending MSG_PROGRESS_LISTENER breaks the polling chain, so
     * setPreViewTime can no longer stop playback afterwards.
     */
    public void hindPreView() {
        this.mIsPreView = false;
        this.mHandler.removeMessages(MSG_PROGRESS_LISTENER);
        if (this.mVideoController != null) {
            this.mVideoController.setPreView(false, 0);
        }
    }

    /**
     * Stores isAllow for mContinuePlayListener before showing the prompt.
     */
    private void showNetMobileView(boolean isAllow) {
        if (this.mStatusView == null) {
            this.mStatusView = new PlayerStatusView(getContext());
        }
        // The overlay is detached before it is added again, because adding a View that already has
        // a parent throws.
        this.mPlayerContainer.removeView(this.mStatusView);
        this.mIsFlowAllow = isAllow;
        this.mStatusView.showNetMobileConfirm(getContext().getString(R.string.player_net_mobile_allow_msg), this.mContinuePlayListener, this.mCancelPlayListener, false);
        this.mStatusView.setBackClick(this.mBackListener);
        this.mPlayerContainer.addView(this.mStatusView);
    }

    /**
     * Shared by the area and device-conflict messages; the status view is created lazily and
     * reused by every overlay.
     */
    private void showErrorMsg(String msg) {
        if (this.mStatusView == null) {
            this.mStatusView = new PlayerStatusView(getContext());
        }
        this.mPlayerContainer.removeView(this.mStatusView);
        this.mStatusView.showError(msg, true);
        this.mStatusView.setBackClick(this.mBackListener);
        this.mPlayerContainer.addView(this.mStatusView);
    }

    private void showBuyView() {
        if (this.mStatusView == null) {
            this.mStatusView = new PlayerStatusView(getContext());
        }
        this.mPlayerContainer.removeView(this.mStatusView);
        // The buy prompt shows the current title and a rental message read through mActivity.
        this.mStatusView.showBuy(this.mCurrentTitle, this.mActivity.getString(R.string.vod_watch_after_rental), this.mBuyPackageListener);
        this.mStatusView.setBackClick(this.mBackListener);
        this.mPlayerContainer.addView(this.mStatusView);
    }

    public void setOnPlayerBtnClickListener(OnPlayerBtnClickListener btnClickListener) {
        this.mBtnClickListener = btnClickListener;
    }

    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }

    public VodDetailVideoView useSurfaceView() {
        this.mUseSurfaceView = true;
        return this;
    }

    public VodDetailVideoView useAndroidMediaPlayer() {
        this.mUseAndroidMediaPlayer = true;
        return this;
    }

    public VodDetailVideoView enableCache() {
        this.isCache = true;
        return this;
    }

    public String getPlayUrl() {
        return this.mCurrentUrl;
    }

    /**
     * After the base player is set up, a new display is inserted beneath everything else, and the
     * subtitle view is removed and added again so it sits last in the container, above the video.
     */
    protected void initPlayer() {
        super.initPlayer();
        addDisplay();
        this.mPlayerContainer.removeView(this.mSubtitle);
        this.mPlayerContainer.addView(this.mSubtitle);
    }

    /**
     * Picks the display type that addSurfaceView or addTextureView will build; each call replaces
     * the previous display view.
     */
    protected void addDisplay() {
        if (this.mUseSurfaceView) {
            addSurfaceView();
        } else {
            addTextureView();
        }
    }

    /**
     * The media player receives the holder only when surfaceChanged fires, so mMediaPlayer must
     * already exist by then or the surface is never attached.
     */
    private void addSurfaceView() {
        this.mPlayerContainer.removeView(this.mSurfaceView);
        this.mSurfaceView = new ResizeSurfaceView(getContext());
        String level = new DrmInfo().getSecurityLevel();
        // Protected content on these DRM security levels needs a secure surface
        if (level.equals("L3") || level.equals("L2")) {
            this.mSurfaceView.setSecure(true);
        }
        SurfaceHolder holder = this.mSurfaceView.getHolder();
        holder.addCallback(new SurfaceHolder.Callback() {
            public void surfaceChanged(SurfaceHolder surfaceholder, int i, int j, int k) {
                if (VodDetailVideoView.this.mMediaPlayer != null) {
                    VodDetailVideoView.this.mMediaPlayer.setDisplay(surfaceholder);
                }
            }

            public void surfaceCreated(SurfaceHolder surfaceholder) {
            }

            public void surfaceDestroyed(SurfaceHolder surfaceholder) {
            }
        });
        holder.setFormat(1);
        // Index 0 places the video beneath the controller, the subtitles and the status overlay.
        this.mPlayerContainer.addView(this.mSurfaceView, 0, new FrameLayout.LayoutParams(-1, -1, 17));
    }

    /**
     * mSurfaceTexture is cleared so the first texture that becomes available is the one handed to
     * the player.
     */
    private void addTextureView() {
        this.mPlayerContainer.removeView(this.mTextureView);
        this.mSurfaceTexture = null;
        this.mTextureView = new ResizeTextureView(getContext());
        this.mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
            }

            // Returning false while a texture is kept tells TextureView not to release it, so it
            // can be attached again; release() frees it later.
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
                if (VodDetailVideoView.this.mSurfaceTexture == null) {
                    return true;
                }
                return false;
            }

            public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
                // Reuse the retained texture so playback survives the view being re-attached
                if (VodDetailVideoView.this.mSurfaceTexture != null) {
                    VodDetailVideoView.this.mTextureView.setSurfaceTexture(VodDetailVideoView.this.mSurfaceTexture);
                    return;
                }
                // Only the first available texture is wrapped in a Surface for the player; later
                // callbacks take the reuse branch above.
                VodDetailVideoView.this.mSurfaceTexture = surfaceTexture;
                if (VodDetailVideoView.this.mMediaPlayer != null) {
                    VodDetailVideoView.this.mMediaPlayer.setSurface(new Surface(surfaceTexture));
                }
            }

            public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
            }
        });
        this.mPlayerContainer.addView(this.mTextureView, 0, new FrameLayout.LayoutParams(-1, -1, 17));
    }

    /**
     * When registered with VodViewManager, the manager's current player is released before this
     * view becomes the current one.
     */
    protected void startPlay(Boolean notify) {
        if (this.addToPlayerManager) {
            VodViewManager.instance().releaseVideoPlayer();
            VodViewManager.instance().setCurrentVideoPlayer(this);
        }
        super.startPlay(notify);
    }

    /**
     * Moves mPlayerContainer, not this view, into a view of the activity's layout. The
     * mIsFullScreen check makes a repeated call do nothing, and no controller means no change.
     */
    public void startFullScreen() {
        if (this.mVideoController != null) {
            Activity activity = ViewUtils.getActivity(this.mVideoController.getContext());
            if (activity != null && !this.mIsFullScreen) {
                ViewUtils.enterFullScreen(getContext());
                removeView(this.mPlayerContainer);
                ((ViewGroup) activity.findViewById(16908290)).addView(this.mPlayerContainer, new FrameLayout.LayoutParams(-1, -1));
                if (this.mAutoRotate) {
                    this.orientationEventListener.enable();
                }
                this.mIsFullScreen = true;
                this.mVideoController.setPlayerState(11);
            }
        }
    }

    /**
     * Reverses startFullScreen: orientation listening is turned off only when auto-rotate is off,
     * then the container is returned to this view.
     */
    public void stopFullScreen() {
        Log.e(">>>>>", "stopFullScreen");
        if (this.mVideoController != null) {
            Activity activity = ViewUtils.getActivity(this.mVideoController.getContext());
            if (activity != null && this.mIsFullScreen) {
                if (!this.mAutoRotate) {
                    this.orientationEventListener.disable();
                }
                ViewUtils.exitFullScreen(getContext());
                ((ViewGroup) activity.findViewById(16908290)).removeView(this.mPlayerContainer);
                addView(this.mPlayerContainer, new FrameLayout.LayoutParams(-1, -1));
                this.mIsFullScreen = false;
                if (this.mVideoController != null) {
                    this.mVideoController.setPlayerState(10);
                }
            }
        }
    }

    public boolean isFullScreen() {
        return this.mIsFullScreen;
    }

    public boolean isPreView() {
        return this.mIsPreView;
    }

    public boolean isPlayList() {
        return false;
    }

    public VodDetailVideoView addToPlayerManager() {
        this.addToPlayerManager = true;
        return this;
    }

    public void playVolTrack(String vol) {
        if (this.mMediaPlayer != null) {
            this.mMediaPlayer.switchAudioTrack(vol);
        }
    }

    public boolean isLive() {
        return false;
    }

    public void setProgress(int progress) {
        this.mCurrentPosition = progress;
    }

    /**
     * Returns true only when playback is blocked. VIP, not purchased and not a preview shows the
     * buy prompt. VIP, not purchased and a preview shows the pre-buy bar, starts the once-a-second
     * poll and returns false so playback goes on. Every other case returns false and shows
     * nothing.
     */
    public boolean checkNetwork() {
        Logger.logDebug(TAG, "mIsVip:" + this.mIsVip + "mIsPurchase:" + this.mIsPurchase + "mIsPreView:" + this.mIsPreView);
        if (this.mIsVip) {
            if (!this.mIsPurchase) {
                if (!this.mIsPreView) {
                    showNeverBuy();
                    return true;
                }
                showPreBuy();
                this.mHandler.sendEmptyMessageDelayed(MSG_PROGRESS_LISTENER, 1000);
                return false;
            }
        }
        return false;
    }

    /**
     * True only when the purchase type set through setPurchaseType equals "2".
     */
    public boolean isSingle() {
        return this.mPurchaseType.equals("2");
    }

    public void showPreBuy() {
        this.mHandler.sendEmptyMessage(MSG_SHOW_PRE_BUY);
    }

    public void showAreaNoSupport() {
        this.mHandler.sendEmptyMessage(MSG_SHOW_AREA_NO_SUPPORT);
    }

    public void showAreaNoSubscribe() {
        this.mHandler.sendEmptyMessage(MSG_SHOW_AREA_NO_SUBSCRIBE);
    }

    public void showDeviceConflict() {
        this.mHandler.sendEmptyMessage(MSG_SHOW_DEVICE_CONFLICT);
    }

    /**
     * Unlike the other show* methods, this one changes views directly, so it must run on the UI
     * thread. It also stops playback and the heartbeat before showing the overlay.
     */
    public void showHeartView() {
        stopPlayback();
        HeartBeatManager.getInstance().stop();
        if (this.mStatusView == null) {
            this.mStatusView = new PlayerStatusView(getContext());
        }
        this.mPlayerContainer.removeView(this.mStatusView);
        this.mPlayerContainer.addView(this.mStatusView);
        this.mStatusView.setBackClick(this.mBackListener);
        this.mStatusView.showHeart();
    }

    public void showNeverBuy() {
        this.mHandler.sendEmptyMessage(MSG_SHOW_BUY);
    }

    /**
     * The first poll with mVodPreDuration at 0 only records the media duration and returns false.
     * After that, the cutoff is the smaller of preViewTime and mVodPreDuration. For example, with
     * preViewTime 300000 and a duration of 1200000 it stops at position 300000, and with a
     * duration of 120000 it stops at 120000. Returning true ends the polling chain.
     */
    private boolean setPreViewTime(int preViewTime) {
        if (this.mVodPreDuration == 0) {
            this.mVodPreDuration = getDuration();
        } else if (this.mVodPreDuration > preViewTime) {
            if (getCurrentPosition() >= preViewTime) {
                stopPlayer();
                showNeverBuy();
                return true;
            }
        } else if (getCurrentPosition() >= this.mVodPreDuration) {
            stopPlayer();
            showNeverBuy();
            return true;
        }
        return false;
    }

    /**
     * Takes seconds and stores milliseconds, so 30 becomes 30000, the unit setPreViewTime compares
     * against.
     */
    public VodDetailVideoView setVodPreViewDuration(int time) {
        this.mVodPreDuration = time * 1000;
        return this;
    }

    public void setDrmData(String proxyUrl, String code) {
        this.mAuthUrl = proxyUrl;
        this.mCode = code;
    }

    /**
     * Same as the two-argument form, but it also records the encryption type.
     */
    public void setDrmData(String proxyUrl, String signType, String code) {
        this.mAuthUrl = proxyUrl;
        this.mCode = code;
        this.mEncryptionType = signType;
    }

    protected void setPlayerState(int playerState) {
        if (this.mVideoController != null) {
            this.mVideoController.setPlayerState(playerState);
        }
    }

    protected void setPlayState(int playState) {
        if (this.mVideoController != null) {
            this.mVideoController.setPlayState(playState);
        }
    }

    /**
     * Applies the scale to whichever display views exist, so it works before or after the display
     * is added.
     */
    public void setScreenScale(int screenScale) {
        this.mCurrentScreenScale = screenScale;
        if (this.mSurfaceView != null) {
            this.mSurfaceView.setScreenScale(this.mCurrentScreenScale);
        }
        if (this.mTextureView != null) {
            this.mTextureView.setScreenScale(this.mCurrentScreenScale);
        }
    }

    /**
     * Only the TextureView display is rotated; the SurfaceView path ignores this event.
     */
    public void onInfo(int what, int extra) {
        super.onInfo(what, extra);
        // 10001: the player reports a rotation angle for the video
        if (what == 10001 && this.mTextureView != null) {
            this.mTextureView.setRotation((float) extra);
        }
    }

    /**
     * Entry point when the network turns out to be mobile data; isAllow is passed through to the
     * prompt.
     */
    public void onNetMobile(boolean isAllow) {
        if (this.mStatusView == null) {
            this.mStatusView = new PlayerStatusView(getContext());
        }
        showNetMobileView(isAllow);
    }

    public void playAuth() {
    }

    /**
     * The first failure triggers one automatic retry. The flag is set before retryPlay, so a
     * failure during the retry shows the retry UI instead of retrying again. That UI is not shown
     * in preview mode.
     */
    public void onError() {
        super.onError();
        if (this.mIsErrorRetry) {
            if (!isPreView() && this.mVideoController != null) {
                this.mVideoController.hintProgress();
                this.mVideoController.showErrorRetry(true);
            }
        } else {
            this.mIsErrorRetry = true;
            retryPlay();
        }
    }

    /**
     * Uses the same mUseSurfaceView flag as addDisplay, so it sizes the display that was actually
     * built.
     */
    public void onVideoSizeChanged(int videoWidth, int videoHeight) {
        if (this.mUseSurfaceView) {
            this.mSurfaceView.setScreenScale(this.mCurrentScreenScale);
            this.mSurfaceView.setVideoSize(videoWidth, videoHeight);
            return;
        }
        this.mTextureView.setScreenScale(this.mCurrentScreenScale);
        this.mTextureView.setVideoSize(videoWidth, videoHeight);
    }

    /**
     * When a video ends, the listener is asked to play the next one.
     */
    public void onCompletion() {
        super.onCompletion();
        if (this.mBtnClickListener != null) {
            this.mBtnClickListener.onPlayNextVideo();
        }
    }

    /**
     * Removes any status overlay before playback starts, so an error or buy prompt does not stay
     * over the video.
     */
    public void start(boolean notify) {
        if (this.mPlayerContainer != null) {
            this.mPlayerContainer.removeView(this.mStatusView);
        }
        super.start(notify);
    }

    /**
     * Back is consumed only when the controller handles it; otherwise the caller gets false.
     */
    public boolean onBackPressed() {
        if (this.mVideoController == null || !this.mVideoController.onBackPressed()) {
            return false;
        }
        return true;
    }

    /**
     * Cancels the preview poll, detaches the display and overlay views, and frees the
     * SurfaceTexture that onSurfaceTextureDestroyed kept alive by returning false.
     */
    public void release() {
        super.release();
        this.mHandler.removeMessages(MSG_PROGRESS_LISTENER);
        this.mPlayerContainer.removeView(this.mTextureView);
        this.mPlayerContainer.removeView(this.mSurfaceView);
        this.mPlayerContainer.removeView(this.mStatusView);
        if (this.mSurfaceTexture != null) {
            this.mSurfaceTexture.release();
            this.mSurfaceTexture = null;
        }
    }

    /**
     * Stops the current player, then starts again with both flags false.
     */
    public void retryPlay() {
        stopPlayer();
        start(false, false);
    }

    public void onMiddle() {
    }

    /**
     * An IOException is printed and swallowed, so the caller gets no sign that the source failed.
     */
    public void setDataSource(String authUrl) {
        try {
            this.mMediaPlayer.setDataSource(authUrl);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows or hides the whole container, including the video, controller and overlays.
     */
    public void setPlayerContainer(boolean isShow) {
        this.mPlayerContainer.setVisibility(isShow ? 0 : 8);
    }

    public void playSubtitleVideo(String url, String type, int subId) {
        this.mMediaPlayer.playSubtitleVideo(url, type, subId);
    }

    /**
     * resolution is treated as the new stream URL. The current position is saved, the DRM data is
     * set again, and the player switches at that position. Without a media player nothing happens.
     */
    public void setResolution(String resolution) {
        if (this.mMediaPlayer != null) {
            int position = getCurrentPosition();
            skipPositionWhenPlay(resolution, position);
            this.mMediaPlayer.initDataSource(this.mAuthUrl, this.mCode);
            this.mMediaPlayer.switchUrl(resolution, position);
        }
    }

    /**
     * Callbacks to the hosting screen for the buy button, the mobile-data confirmation and the end
     * of a video.
     */
    public interface OnPlayerBtnClickListener {
        void onAuthBtnClick();

        void onNetMobileSureClick(boolean z);

        void onPlayNextVideo();
    }
}
