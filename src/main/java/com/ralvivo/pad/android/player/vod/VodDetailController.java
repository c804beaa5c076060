/*
 * Drives the on-screen controls of a video-on-demand player. It binds the controller layout's
 * views, shows and auto-hides them around a screen lock, and maps the player state codes passed to
 * setPlayState onto loading spinners, play-button selection, record ticks and a replay prompt.
 * setProgress refreshes times and buffer level and feeds the middle-point and end-position
 * listeners, while seek bar drags become seek positions. setContentInfo reads mActivity, which
 * only setContentId assigns, and showAllViews and setDefaultVol read the mContentInfo it stores.
 * Clicks either act locally or send bare message codes to the activity's Handler.
 */
package com.ralvivo.pad.android.player.vod;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import app.account.ui.ConfirmDialog;
import app.playback.HeartBeatManager;
import app.playback.RecordManager;
import app.playback.TrafficMonitor;
import app.playback.ViewUtils;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.activity.SelectPackageActivity;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.player.PlayerSettingPanel;
import com.ralvivo.pad.android.player.listener.HeartListener;
import com.ralvivo.pad.android.player.widget.MarqueeTextView;
import com.ralvivo.pad.android.utils.ActivityLauncher;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.ImageLoader;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementEpisodeInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;

import java.util.ArrayList;

public class VodDetailController extends BaseVideoController implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "VodDetailController";
    /**
     * What-code handled by myHandler; setPlayState sends it on completion so the completion UI
     * runs as a separate main-thread message.
     */
    private static final int MSG_PLAY_COMPLETE = 1;

    /**
     * Assigned only in setContentInfo; the episode buttons and the buffered state send it bare
     * message codes and leave their meaning to the activity.
     */
    private Handler mActivityHandler;
    private RelativeLayout mTopLayout,mBottomContainer;
    private MarqueeTextView mTitle;
    private TextView mTotalTime,mCurrTime,mPreTimeView,mPreRentalView;
    private SeekBar mVideoProgress;
    private ImageView mFullScreenButton,mSetting,mPlayButton,mCenterPlayButton,mEpisode,mNextEpisode;
    public ImageView mDownload;
    private ImageView mRePlayBtn;
    private ProgressBar mLoadingProgress;
    private View mHorBackButton;
    private View mPreView;
    /**
     * True between onStartTrackingTouch and onStopTrackingTouch, so setProgress leaves the bar
     * alone and does not pull the thumb away from the user's finger.
     */
    private boolean mIsDragging;
    /**
     * Only "Y" opens the download side panel; any other value shows the rental dialog.
     * setOfflineDownloadAuth and setContentInfo both overwrite it.
     */
    private String auth = "N";
    private PlayerSettingPanel mSettingControl;
    private ElementContentInfo mContentInfo;
    /**
     * Shared animation instances reused by every show and hide call.
     */
    private Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_in);
    private Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_out);
    /**
     * Lets showAllViews skip one request made before preparation.
     */
    private boolean mIsFirstIn, mIsEpisode;
    private String mContentId;
    private String mPlayId;
    /**
     * mAuthCode is compared with "aes128" in setQualityData to decide whether DRM data goes to the
     * player.
     */
    private String mAuthUrl = "", mAuthCode = "";
    private String mDrmCode = "";
    private Activity mActivity;
    private ImageView lockScreen;
    private boolean mIsPrepared;
    /**
     * Once true, later playing states do not repeat the record post or the heartbeat start;
     * nothing in this class clears it.
     */
    private boolean mIsPostedTime = false;
    private onEndDurationListener onEndDurationListener;
    private OnMiddleDurationListenerListener onMiddleDurationListenerListener;
    private View mErrorView;
    private TextView mErrorBtn;
    /**
     * One-based episode position: setDefaultVol reads episodes.get(mPlaySort - 1), and completion
     * compares it with episodes.size() to detect the last episode.
     */
    private int mPlaySort;
    private TextView mSpeedView;
    /**
     * Set only by the refreshPauseAd callbacks; while false, pauseAdVisibility does nothing.
     */
    private boolean pauseAdLoaded;
    private View mAdParent;
    private ImageView mAdClose,mAdImageView;
    /**
     * Audio track chosen in the settings panel; null means setDefaultVol falls back to the first
     * track. setContentInfo resets it for new content.
     */
    private ElementContentInfo.VideoInfo mCurrentAudioInfo = null;
    public interface onEndDurationListener {
        void onEndDuration(int position);
    }
    public VodDetailController(Context context) {
        this(context, null);
    }

    public VodDetailController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodDetailController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // The download click casts this context to VodDetailsActivity, so the controller is
        // expected to be built with that activity as its context; any other context makes the cast
        // throw.
        mContext = context;
    }

    private Context mContext;

    @Override
    protected int getLayoutId() {
        return R.layout.vod_details_player_controller;
    }

    @Override
    protected void initView() {
        super.initView();
        mTopLayout = mControllerView.findViewById(R.id.top_container);
        mTitle = mControllerView.findViewById(R.id.title);
        mBottomContainer = mControllerView.findViewById(R.id.bottom_container);
        mTotalTime = mControllerView.findViewById(R.id.total_time);
        mCurrTime = mControllerView.findViewById(R.id.curr_time);
        mVideoProgress = mControllerView.findViewById(R.id.seekBar);
        mLoadingProgress = mControllerView.findViewById(R.id.loading);
        mEpisode = mControllerView.findViewById(R.id.episode);
        mNextEpisode = mControllerView.findViewById(R.id.next_episode);
        mFullScreenButton = mControllerView.findViewById(R.id.fullscreen);
        mSetting = mControllerView.findViewById(R.id.player_setting);
        mDownload = mControllerView.findViewById(R.id.player_download);
        mPlayButton = mControllerView.findViewById(R.id.player_play);
        mCenterPlayButton = mControllerView.findViewById(R.id.center_player_play);
        mHorBackButton = mControllerView.findViewById(R.id.hor_back);
        mSettingView = mControllerView.findViewById(R.id.setting_layout);
        mRePlayBtn = mControllerView.findViewById(R.id.player_replay);
        mPreView = mControllerView.findViewById(R.id.pre_item);
        mPreTimeView = mControllerView.findViewById(R.id.pre_time);
        mPreRentalView = mControllerView.findViewById(R.id.pre_rental);
        mErrorView = mControllerView.findViewById(R.id.error_layout);
        mErrorBtn = mControllerView.findViewById(R.id.vod_error_retry);
        mSpeedView = mControllerView.findViewById(R.id.speed_view);
        lockScreen = mControllerView.findViewById(R.id.lock_screen);

        // The ad views are looked up on the controller itself, not on mControllerView. Every view
        // registered below routes to onClick, which dispatches on the view id.
        mAdClose=findViewById(R.id.ad_close);
        mAdParent=findViewById(R.id.ad_parent);
        mAdImageView=findViewById(R.id.ad_image);
        mAdClose.setOnClickListener(this);
        mFullScreenButton.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mDownload.setOnClickListener(this);
        mEpisode.setOnClickListener(this);
        mNextEpisode.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mCenterPlayButton.setOnClickListener(this);
        mHorBackButton.setOnClickListener(this);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mPreRentalView.setOnClickListener(this);
        mRePlayBtn.setOnClickListener(this);
        mErrorBtn.setOnClickListener(this);
        lockScreen.setOnClickListener(this);
    }

    public void setOfflineDownloadAuth(String auth) {
        this.auth = auth;
    }

    /**
     * Toggles full screen. Entering requests sensor landscape before startFullScreen, and shows
     * the pause ad only when the play button is unselected, which setPlayState leaves in place for
     * the paused state. Leaving hides the ad. The controls are hidden in both directions.
     */
    private void doStartStopFullScreen() {
        if (mMediaPlayer.isFullScreen()) {
            mMediaPlayer.stopFullScreen();
            pauseAdVisibility(View.GONE);
        }
        else {
            ViewUtils.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
            mMediaPlayer.startFullScreen();
            if (!mPlayButton.isSelected()) {
                pauseAdVisibility(View.VISIBLE);
            }
        }
        hide();
    }

    /**
     * Calls made before a pause-ad image has loaded are ignored, so an empty ad frame never
     * appears.
     */
    private void pauseAdVisibility(int pauseAdVisibility){
        if (pauseAdLoaded){
            mAdParent.setVisibility(pauseAdVisibility);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public boolean onBackPressed() {
        // A locked screen swallows back. In full screen, back exits it and re-applies the normal
        // layout through setPlayerState(10) instead of leaving the screen.
        if (mIsLocked) {
            return true;
        }
        if (mMediaPlayer.isFullScreen()) {
            mMediaPlayer.stopFullScreen();
            setPlayerState(10);
            hide();
            return true;
        }
        return super.onBackPressed();
    }

    private boolean mIsSwitchAudio = true;

    /**
     * Refuses while the settings panel or the replay button is visible. If the controls already
     * show, it only reschedules the fade-out; a timeout of 0 keeps them up until hide is called.
     */
    private void show(int timeout) {
        if (mSettingView.getVisibility() == VISIBLE) {
            return;
        }

        if (mRePlayBtn.getVisibility() == VISIBLE) {
            return;
        }

        if (!mShowing) {
            // Unlocked shows the full control set; locked shows only the lock toggle, so the user
            // can still unlock.
            boolean show = mMediaPlayer.isFullScreen() ? !mIsLocked : !mIsLocked;
            if (show) {
                showAllViews();
            }
            else {
                lockScreen.setVisibility(VISIBLE);
                lockScreen.startAnimation(showAnim);
            }
            mShowing = true;
        }
        removeCallbacks(mFadeOut);

        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    private void showAllViews() {
        // The first request made before preparation only sets mIsFirstIn and shows nothing. For
        // example, two taps while loading: the first shows nothing and the second shows the
        // controls even though playback is not yet prepared.
        if (!mIsPrepared && !mIsFirstIn) {
            mIsFirstIn = true;
            return;
        }
        mTitle.setSelected(true);
        mTitle.requestFocus();
        mTitle.setVisibility(VISIBLE);
        mTopLayout.setVisibility(VISIBLE);
        mTopLayout.setAnimation(showAnim);
        mCenterPlayButton.setVisibility(VISIBLE);
        mBottomContainer.setVisibility(VISIBLE);
        mBottomContainer.startAnimation(showAnim);
        mCenterPlayButton.startAnimation(showAnim);
        // The lock toggle is offered only in full screen.
        if (mMediaPlayer.isFullScreen()) {
            lockScreen.setVisibility(VISIBLE);
            lockScreen.startAnimation(showAnim);
        }
        // In preview mode the settings, download and episode buttons are not shown. Download shows
        // only when isDownload is "Y", and the episode flag is recomputed from the current
        // content.
        if (!mMediaPlayer.isPreView()) {
            ViewVisibility.show(mSetting);
            if (mContentInfo.isDownload.equals("Y")) {
                ViewVisibility.show(mDownload);
            }
            ArrayList<ElementEpisodeInfo> episodes = mContentInfo.episodes;
            mIsEpisode = !(episodes == null || episodes.isEmpty());
            if(mIsEpisode){
                ViewVisibility.show(mEpisode);
                ViewVisibility.show(mNextEpisode);
            }
        }
    }

    /**
     * Visibility is set to GONE before each fade-out animation starts. The lock toggle is hidden
     * as well, so the unlocked state never leaves it behind.
     */
    private void hideAllViews() {
        mTitle.setVisibility(GONE);
        mTitle.startAnimation(hideAnim);
        mTopLayout.setVisibility(GONE);
        mTopLayout.setAnimation(hideAnim);
        mTitle.setSelected(false);
        lockScreen.setVisibility(GONE);
        mCenterPlayButton.setVisibility(GONE);
        mBottomContainer.setVisibility(GONE);
        mCenterPlayButton.startAnimation(hideAnim);
        mBottomContainer.startAnimation(hideAnim);
    }

    @Override
    public void show() {
        show(sDefaultTimeout);
    }

    @Override
    public void hide() {
        // Ignored while the replay button is visible, so the completion controls stay on screen.
        // When locked in full screen, only the lock icon was visible, so only it is hidden.
        if (mRePlayBtn.getVisibility() == VISIBLE) {
            return;
        }
        if (mShowing) {
            if (mMediaPlayer.isFullScreen() && mIsLocked) {
                lockScreen.setVisibility(GONE);
                lockScreen.setAnimation(hideAnim);
            }
            else {
                hideAllViews();
            }
            mShowing = false;
        }
    }

    @SuppressLint("WrongConstant")
    @Override
    public void onClick(View v) {
        // The episode and next-episode buttons do not act here; they send codes to the activity's
        // handler, which decides what to play.
        switch (v.getId()) {
            case R.id.next_episode:
                mActivityHandler.sendEmptyMessage(9);
                break;
            case R.id.episode:
                mActivityHandler.sendEmptyMessage(4);
                break;
            case R.id.fullscreen:
                doStartStopFullScreen();
                break;

            // The settings panel is always shown in full screen, so the player enters full screen
            // first when needed.
            case R.id.player_setting:
                if (!mMediaPlayer.isFullScreen()) {
                    ViewUtils.getActivity(getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    mMediaPlayer.startFullScreen();
                }
                mSettingControl.showPanel();
                break;
            case R.id.player_play:
            case R.id.center_player_play:
                doPauseResume();
                break;
            case R.id.player_download:
                if (auth.equals("Y")) {
                    if (mMediaPlayer.isFullScreen()) {
                        doStartStopFullScreen();
                    }
                    ((VodDetailsActivity) mContext).openSidePanel();
                }
                else {
                    // Without download rights, a confirm dialog is shown. Accepting it starts
                    // SelectPackageActivity for a result through the host activity, passing the
                    // content id, the title and the "offlineDownload" type. Cancelling does
                    // nothing here.
                    new ConfirmDialog(mActivity, false, R.layout.search_delete_history_layout)
                            .setMessage(mActivity.getString(R.string.rental_content))
                            .setSureText(mActivity.getString(R.string.rental_continue))
                            .setCancelText(mActivity.getString(R.string.rental_cancel))
                            .setListener(new ConfirmDialog.ConfirmListener() {
                                @Override
                                public void dialogOk() {
                                    Intent intent = new Intent(mContext, SelectPackageActivity.class);
                                    intent.putExtra("contentId", mContentInfo.contentId);
                                    intent.putExtra("title", mContentInfo.name);
                                    intent.putExtra("type", "offlineDownload");
                                    ((VodDetailsActivity) mContext).startActivityForResult(intent, 86);
                                }

                            }).show();
                }
                break;
            // The back arrow only leaves full screen when in it; otherwise it finishes the
            // activity.
            case R.id.hor_back:
                if (mMediaPlayer.isFullScreen()) {
                    doStartStopFullScreen();
                }
                else {
                    mActivity.finish();
                }
                break;
            case R.id.ad_close:
                pauseAdVisibility(View.GONE);
                break;
            // Both seek bar layers are reset to zero before doPauseResume restarts playback, so
            // the bar does not show the old end position.
            case R.id.player_replay:
                ViewVisibility.hide(mRePlayBtn);
                mVideoProgress.setProgress(0);
                mVideoProgress.setSecondaryProgress(0);
                doPauseResume();
                break;
            // The error overlay is hidden before the retry, so a new error can show it again.
            case R.id.vod_error_retry:
                showErrorRetry(false);
                mMediaPlayer.retryPlay();
                break;
            case R.id.pre_rental:
                ActivityLauncher.startSelectPackage(mActivity, mContentId, "vod", mContentInfo.name);
                break;
            case R.id.lock_screen:
                // Locking hides the controls while mIsLocked is still false, so hide takes the
                // full hideAllViews branch. Unlocking clears mShowing first, so show() redraws
                // every control instead of only rescheduling the fade-out.
                if (!mIsLocked) {
                    lockScreen.setSelected(true);
                    hide();
                    mIsLocked = true;
                }
                else {
                    mShowing = false;
                    lockScreen.setSelected(false);
                    mIsLocked = false;
                    show();
                }
                break;
            default:
                break;
        }
    }

    public void setPlaySort(int playSort) {
        mPlaySort = playSort;
    }

    @Override
    public void showErrorRetry(boolean show) {
        mErrorView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    protected void slideToChangePosition(float deltaX) {
        super.slideToChangePosition(deltaX);
    }

    @Override
    public void setPreView(boolean isPreView, int interval) {
        super.setPreView(isPreView, interval);
        if (isPreView) {
            ViewVisibility.show(mPreView);
            mPreTimeView.setText(" " + interval + " ");
        }
        else {
            ViewVisibility.hide(mPreView);
        }
    }

    @Override
    public void setBuyTip(String tip) {
        super.setBuyTip(tip);
    }

    public void showAuthNoBuy() {
        mMediaPlayer.showNeverBuy();
    }

    public void showRePlayButton() {
        ViewVisibility.show(mRePlayBtn);
    }

    public void setTitle(String title) {
        if (mTitle != null && title != null) {
            mTitle.setText(title);
        }
    }

    /**
     * mSettingControl is created in setContentInfo, so this has to come after it.
     */
    public void setQuality(ArrayList<ElementPlayInfo> playInfos) {
        mSettingControl.setPlayInfos(playInfos);
    }

    public void setContentId(String id, Activity activity) {
        mContentId = id;
        mActivity = activity;
    }

    /**
     * Resets the remembered audio choice and takes the download right from the content, which
     * overrides any earlier setOfflineDownloadAuth value. Episode buttons are only shown here,
     * never hidden. A new settings panel is built on each call from mActivity, mSettingView and
     * mPlaySort, so setContentId and setPlaySort should run first. The final setContentId call
     * stores the content's own id with the same activity.
     */
    public void setContentInfo(ElementContentInfo info, Handler handler) {
        mIsSwitchAudio = true;
        mCurrentAudioInfo = null;
        mContentInfo = info;
        mActivityHandler = handler;
        auth = info.offlineDownloadAuth;

        ArrayList<ElementEpisodeInfo> episodes = info.episodes;
        mIsEpisode = !(episodes == null || episodes.isEmpty());

        if(mIsEpisode){
            ViewVisibility.show(mEpisode);
            ViewVisibility.show(mNextEpisode);
        }

        mSettingControl = new PlayerSettingPanel(mActivity, mSettingView);
        mSettingControl.setOnSettingListener(onSettingItemClickListener);
        mSettingControl.setContentWithEpisode(mContentInfo, mIsEpisode, mPlaySort);
        setContentId(mContentInfo.contentId, mActivity);
    }

    /**
     * Acts only when the content has tracks. A track the user picked wins. Otherwise a series uses
     * the first track of the current episode; for example, mPlaySort 3 reads episodes.get(2). A
     * single title uses its own first track. setPlayState calls this on every playing state, so
     * the choice is re-applied after each resume.
     */
    public void setDefaultVol() {
        ArrayList<ElementContentInfo.VideoInfo> tracks = mContentInfo.tracks;
        if (tracks != null && !tracks.isEmpty()) {
            if (mCurrentAudioInfo == null) {
                if (mContentInfo.episodes!= null && !mContentInfo.episodes.isEmpty()) {
                    Log.e(">>>>>>>>>>>>>","mContentInfo.episodes.size(): " +  mContentInfo.episodes.size());
                    Log.e(">>>>>>>>>>>>>","mPlaySort: " +  mPlaySort);
                    mMediaPlayer.playVolTrack(mContentInfo.episodes.get(mPlaySort-1).tracks.get(0).trackSn);
                }else{
                    mMediaPlayer.playVolTrack(mContentInfo.tracks.get(0).trackSn);
                }

            }
            else {
                mMediaPlayer.playVolTrack(mCurrentAudioInfo.trackSn);
            }
        }
    }

    public void onNetMoBile(boolean isCancel){
        mMediaPlayer.onNetMobile(isCancel);
    }

    @Override
    public void setPlayState(int state) {
        super.setPlayState(state);
        // Cases that return skip the final cancelTicks. Paused and buffering break, so record
        // ticks stop while playback is not advancing. Playing and buffered restart them, and
        // unknown codes change nothing.
        switch (state) {
            // Idle clears the lock both here and in the player, hides the controls and the pause
            // ad, and marks the player unprepared.
            case 0:
                Logger.logInfo(TAG, "STATE_IDLE");
                hide();
                mIsLocked = false;
                mIsPrepared = false;
                mMediaPlayer.setLock(false);
                hintProgress();
                pauseAdVisibility(View.GONE);
                return;
            case 1:
                Logger.logInfo(TAG, "STATE_PREPARING");
                showProgress();
                mIsPrepared = true;
                return;
            case 2:
                Logger.logInfo(TAG, "STATE_PREPARED");
                mIsPrepared = true;
                ViewVisibility.hide(mRePlayBtn);
                hintProgress();
                return;
            case 3:
                Logger.logInfo(TAG, "STATE_PLAYING");
                // The first playing state in this controller's life posts the current record and
                // starts the heartbeat, which reports failures through mHeartListener.
                if (!mIsPostedTime) {
                    mIsPostedTime = true;
                    RecordManager.getInstance().postCurrentRecord();
                    HeartBeatManager.getInstance().start(mActivity, mHeartListener);
                }
                setDefaultVol();
                RecordManager.getInstance().startTicks();
                mIsPrepared = true;
                // Posting mShowProgress starts the periodic progress refresh, and selected play
                // buttons show the playing look.
                post(mShowProgress);
                mPlayButton.setSelected(true);
                mCenterPlayButton.setSelected(true);
                pauseAdVisibility(View.GONE);
                ViewVisibility.hide(mRePlayBtn);
                return;
            case 4:
                Logger.logInfo(TAG, "STATE_PAUSED");
                // The pause ad appears only in full screen, and only if an image was loaded.
                if (mMediaPlayer.isFullScreen()){
                    pauseAdVisibility(View.VISIBLE);
                }

                mPlayButton.setSelected(false);
                mCenterPlayButton.setSelected(false);
                break;
            case 6:
                Logger.logInfo(TAG, "STATE_BUFFERING");
                showProgress();
                mIsPrepared = false;
                break;
            case 7:
                mIsPrepared = true;
                hintProgress();
                ViewVisibility.hide(mRePlayBtn);
                TrafficMonitor.getInstance().stop();
                RecordManager.getInstance().startTicks();
                // The activity is notified only when playback is not a preview or when the
                // activity reports being paused.
                if(!mMediaPlayer.isPreView() || VodDetailsActivity.isPaused) {
                    mActivityHandler.sendEmptyMessage(7);
                }
                Logger.logInfo(TAG, "STATE_BUFFERED");
                return;
            case -1:
                Logger.logInfo(TAG, "STATE_ERROR");
                mIsPrepared = false;
                return;
            case 5:
                Logger.logInfo(TAG, "STATE_PLAYBACK_COMPLETED");
                hintProgress();
                hideAllViews();
                // The controls are hidden directly here, and the rest of the completion handling
                // is deferred to myHandler.
                myHandler.sendEmptyMessage(MSG_PLAY_COMPLETE);
                return;
            default:
                return;
        }
        RecordManager.getInstance().cancelTicks();
    }

    @Override
    public void setPlayerState(int playerState) {
        boolean full;
        switch (playerState) {
            case 10:
                Logger.logInfo(TAG, "PLAYER_NORMAL");
                if (mIsLocked) {
                    return;
                }
                setLayoutParams(new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                full = false;
                break;
            case 11:
                Logger.logInfo(TAG, "PLAYER_FULL_SCREEN");
                if (mIsLocked) {
                    return;
                }
                full = true;
                break;
            default:
                return;
        }
        mGestureEnabled = full;
        mFullScreenButton.setSelected(full);
    }

    @Override
    protected int setProgress() {
        // Returns the current position, or 0 with no update when there is no player or the user is
        // dragging.
        if (mMediaPlayer == null || mIsDragging) {
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();
        int duration = mMediaPlayer.getDuration();
        if (mVideoProgress != null) {
            if (duration > 0) {
                mVideoProgress.setEnabled(true);
                // Maps the position onto the bar's scale in floating point. For example, position
                // 30000 of duration 120000 on a bar with max 1000 gives 250.
                int pos = (int) (1.0 * position / duration * mVideoProgress.getMax());
                mVideoProgress.setProgress(pos);
                if (onMiddleDurationListenerListener != null) {
                    // Fires once when the bar reaches half its max but not the end; isSkipMiddleAd
                    // latches it until setDrmData clears it. With max 1000, a position from 500 to
                    // 999 triggers it.
                    if (pos >= mVideoProgress.getMax() / 2 && pos < mVideoProgress.getMax()) {
                        if (!isSkipMiddleAd) {
                            onMiddleDurationListenerListener.onMiddleDurationListener();
                            isSkipMiddleAd = true;
                        }

                    }
                }
            }
            else {
                mVideoProgress.setEnabled(false);
            }
            int percent = mMediaPlayer.getBufferPercentage();
            // From 95 percent the buffer layer snaps to full. Below that it is scaled by 10, so 40
            // percent becomes 400.
            if (percent >= 95) {
                mVideoProgress.setSecondaryProgress(mVideoProgress.getMax());
            }
            else {
                mVideoProgress.setSecondaryProgress(percent * 10);
            }
        }
        if (mTotalTime != null) {
            mTotalTime.setText(stringForTime(duration));
        }
        if (mCurrTime != null) {
            mCurrTime.setText(stringForTime(position));
        }
        // The player's title is used only when no title has been set.
        if (mTitle != null && TextUtils.isEmpty(mTitle.getText())) {
            mTitle.setText(mMediaPlayer.getTitle());
        }

        //设置片头片尾
        if (null != onEndDurationListener) {
            // The end listener receives every refreshed position, but only for series when the
            // skip-intro setting is on.
            if(mIsEpisode && AppSettings.getInstance().isSkipIntro())
                onEndDurationListener.onEndDuration(position);
        }

        return position;
    }

    @Override
    public void onTouch() {
        super.onTouch();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            // We're not interested in programmatically generated changes to
            // the progress bar's position.
            return;
        }
        long duration = mMediaPlayer.getDuration();
        // long arithmetic keeps the product from overflowing int. A duration of 7,200,000 times a
        // progress of 1000 is 7.2 billion, which exceeds the int range. Only the time label
        // changes while dragging; the seek happens on release.
        long newPosition = (duration * progress) / mVideoProgress.getMax();
        if (mCurrTime != null) {
            mCurrTime.setText(stringForTime((int) newPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        mIsDragging = true;
        // Stops progress refreshes and the auto-hide while the user drags, so neither moves the
        // thumb nor hides the bar mid-drag.
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        long duration = mMediaPlayer.getDuration();
        // The same scaling as onProgressChanged. After the seek, the dragging flag is cleared,
        // progress updates restart, and show() reschedules the fade-out.
        long newPosition = (duration * seekBar.getProgress()) / mVideoProgress.getMax();
        mMediaPlayer.seekTo((int) newPosition);
        mIsDragging = false;
        post(mShowProgress);
        show();
    }

    private HeartListener mHeartListener = new HeartListener() {
        @Override
        public void onHeartFail() {
            //鉴权失败
            showHeartView();
        }
    };

    public void showHeartView() {
        mMediaPlayer.showHeartView();
    }

    @SuppressLint("HandlerLeak")
    private Handler myHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_PLAY_COMPLETE:
                    mPlayButton.setSelected(false);
                    mHorBackButton.setVisibility(VISIBLE);
                    mCenterPlayButton.setSelected(false);
                    mMediaPlayer.setLock(false);
                    if(mMediaPlayer.isPreView()) {
                        mMediaPlayer.showNeverBuy();
                    }else{
                        if(mContentInfo.episodes == null || mContentInfo.episodes.isEmpty() || mPlaySort == mContentInfo.episodes.size()){
                            showRePlayButton();
                        }
                    }
                    break;
            }
        }
    };


    /**
     * Receives choices from the settings panel. An audio choice is remembered in
     * mCurrentAudioInfo, so setDefaultVol re-applies it on later playing states.
     */
    private PlayerSettingPanel.SettingListener onSettingItemClickListener = new PlayerSettingPanel.SettingListener() {
        @Override
        public void onQualityClick(ElementPlayInfo info) {
            mIsSwitchAudio = true;
            setQualityData(info);

        }

        @Override
        public void onSubtitleClick(ElementContentInfo.VideoInfo info) {
            setSubtitleData(info);

        }

        @Override
        public void onAudioClick(ElementContentInfo.VideoInfo info) {
            Logger.logDebug(TAG, "onAudioClick==>" + info.trackSn);
            mCurrentAudioInfo = info;
            setVolTrackData(info);
        }

        @Override
        public void onScreenClick(int format) {
            setScreenData(format);
        }
    };

    private void setQualityData(ElementPlayInfo info) {
        // An entry with an empty URL is ignored. The quality name is saved as the preferred
        // quality. DRM data is passed only when the stored auth code is "aes128", in any letter
        // case, and it is set before the stream URL switches.
        if (info.playUrl.isEmpty()) {
            return;
        }
        AppSettings.getInstance().setQualityCode(info.qualityName);
        if (mAuthCode.equalsIgnoreCase("aes128")) {
            mMediaPlayer.setDrmData(info.signCode, mAuthCode);
        }
        mMediaPlayer.setResolution(info.playUrl);
    }

    /**
     * 设置画面比例
     *
     * @param format 画面比例
     */
    private void setScreenData(int format) {
        mMediaPlayer.setScreenScale(format);
    }

    /**
     * 设置字幕
     *
     * @param info 字幕信息
     */
    private void setSubtitleData(ElementContentInfo.VideoInfo info) {
        Logger.logError(TAG, "setSubtitleData==>" + info.url);

        // Passing the current position keeps playback at the same point when the subtitle changes.
        mMediaPlayer.playSubtitleVideo(info.url, null, mMediaPlayer.getCurrentPosition());
    }

    private void setVolTrackData(ElementContentInfo.VideoInfo info) {
        mMediaPlayer.playVolTrack(info.trackSn);
    }

    public void setIsSwitchAudio(boolean isSwitchAudio) {
        mIsSwitchAudio = isSwitchAudio;
    }

    public void setPlayId(String id) {
        mPlayId = id;
    }

    @Override
    public void showProgress() {
        super.showProgress();
        // The spinner and the traffic monitor go together: the monitor writes into mSpeedView
        // while loading, and hintProgress stops both.
        mLoadingProgress.setVisibility(VISIBLE);
        TrafficMonitor.getInstance().start(mSpeedView);
    }

    @Override
    public void hintProgress() {
        super.hintProgress();
        mLoadingProgress.setVisibility(GONE);
        TrafficMonitor.getInstance().stop();
    }

    public void setDrmData(String authUrl, String authCode) {
        mAuthUrl = authUrl;
        mAuthCode = authCode;
        // Each new DRM setup re-arms the middle-point listener for the next playback.
        isSkipMiddleAd = false;
        Logger.logError(">>>", "开始播放,no skp ad");
    }

    public void setOnEndDurationListener(onEndDurationListener onPositionChangListener) {
        this.onEndDurationListener = onPositionChangListener;
    }

    public void hideNextEpisodeButton() {
        mNextEpisode.setVisibility(View.GONE);
    }

    public interface OnMiddleDurationListenerListener {
        void onMiddleDurationListener();
    }

    /**
     * Reports whether the middle-point listener has fired since the last setDrmData.
     */
    public boolean isSkipMiddleAd() {
        return isSkipMiddleAd;
    }

    public void setOnMiddleDurationListenerListener(OnMiddleDurationListenerListener onMiddleDurationListenerListener) {
        this.onMiddleDurationListenerListener = onMiddleDurationListenerListener;
    }

    /**
     * Loads asynchronously and shows nothing yet. A failure clears pauseAdLoaded so pause ads stay
     * hidden. A success stores the image and opens the link on tap, and the ad appears on the next
     * full-screen pause.
     */
    public void refreshPauseAd(String imageUrl, final String linkUrl){
        ImageLoader.getInstance().loadBitmap(imageUrl, getContext(), new ImageLoader.ImageLoadListener() {
            @Override
            public void onBitmapFail() {
                pauseAdLoaded=false;
            }

            @Override
            public void onBitmapLoaded(BitmapDrawable bitmapDrawable) {
                mAdImageView.setImageDrawable(bitmapDrawable);
                pauseAdLoaded=true;
                mAdImageView.setOnClickListener(v -> {
                    showAdLink(mActivity,linkUrl);
                });
            }
        });
    }

    public void showAdLink(Activity activity, String vod_ads_link){
        // An empty link is ignored. Otherwise the link opens as a VIEW intent, but only on API 17
        // or later, where isDestroyed exists, and only if the activity is still alive.
        if(TextUtils.isEmpty(vod_ads_link)) {
            return;
        }
        Uri uri = Uri.parse(vod_ads_link);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1){
            if (activity != null && !activity.isDestroyed()) {
                activity.startActivity(intent);
            }
        }
    }

    /**
     * Clears the lock without redrawing anything; because mShowing is false, the next show()
     * redraws the full control set.
     */
    public void unlockScreen(){
        mShowing = false;
        lockScreen.setSelected(false);
        mIsLocked = false;
    }
}
