/*
 * Drives the on-screen controls for one channel's playback in three modes held in mCurrentStatus:
 * "live", "timeshift" and "catchup". Player state changes come in through setPlayState, which
 * toggles the loading spinner, the play buttons, record ticks and the heartbeat; show and hide put
 * the overlay up and take it down, and the lock button limits both. The seek bar does different
 * work in each mode: in catchup it seeks within the stream, and in the other two it picks a
 * time-shift offset that is passed to OnCloseTimeShitListener. A main-looper handler runs two
 * once-a-second tickers, one for the clock and one for the shifted time, and they are paused while
 * the view is detached. Callers must call setContentId before setContentInfo, because the settings
 * panel is built from the activity stored by the first call, and most control paths use that panel
 * afterwards.
 */
package com.ralvivo.pad.android.player.live;

import android.content.Context;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.epg.ScheduleTimeUtils;
import app.playback.HeartBeatManager;
import app.playback.RecordManager;
import app.playback.TrafficMonitor;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.player.PlayerSettingPanel;
import com.ralvivo.pad.android.player.listener.HeartListener;
import com.ralvivo.pad.android.player.widget.MarqueeTextView;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.DateUtils;
import com.ralvivo.pad.android.utils.Logger;
import com.ralvivo.pad.android.utils.ViewVisibility;
import com.tellato.xmedia.elements.ElementChannelInfo;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;

import java.util.ArrayList;

public class LiveFullController extends BaseVideoController implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {

    private static final String TAG = "LiveFullController";

    /**
     * Seconds per hour; ElementChannelInfo.timeShift is read as a number of hours and multiplied
     * by this to get the shift window in seconds.
     */
    private static final int TIMESHIF_DURATION = 3600;

    private static final int MSG_REFRSH_CURRENT_TIME = 1000;
    private static final int MSG_REFRSH_TIME_SHIFT_TIME = 1001;
    private TextView mTvErrorRetry;
    private FrameLayout mHorBackButton;
    private ImageView mFullScreenButton;
    private ImageView mSetting;
    private MarqueeTextView mTitle;
    private LinearLayout mTopContainer;
    private ImageView mStatusImageview;

    private TextView mTotalTime;
    private TextView mCurrentTime;
    private SeekBar mSeekBarView;
    private ProgressBar mLoadingProgress;
    private RelativeLayout mBottomView;
    private ImageView mPlayView;
    private TextView mTimeLine;
    private ImageView mCenterPlayView;
    private TextView mSpeedView;

    private Animation showAnim, hideAnim;

    private ElementChannelInfo mContentInfo;

    private String mScheduleId = "";
    private String mChannelId = "";
    private String mAuthUrl = "";
    private String mAuthCode = "";
    private AppCompatActivity mActivity;
    /**
     * Makes sure RecordManager.postCurrentRecord runs only on the first STATE_PLAYING this
     * controller instance sees, not on each resume after buffering or pause.
     */
    private boolean mIsPostedTime = false;
    private ImageView lockScreen;
    private PlayerSettingPanel mSettingControl;
    private View mErrorView;
    /**
     * Together with mIsPrepared, this keeps showAllViews from opening the overlay before the first
     * preparation; after the overlay has been shown once, the preparation check no longer applies.
     */
    private boolean isFirstIn = true;
    private OnCloseTimeShitListener mCloseTimeShitListener;
    private Handler mActivityHandler;
    private FrameLayout mStatusView;
    /**
     * Set when the player is preparing, prepared, buffered or playing, and cleared on idle,
     * buffering and error; showAllViews reads it only while isFirstIn is still true.
     */
    private boolean mIsPrepared;

    /**
     * Heartbeat failures reported by HeartBeatManager, which setPlayState starts on each
     * STATE_PLAYING, show the heartbeat view.
     */
    private HeartListener mHeartListener = new HeartListener() {
        @Override
        public void onHeartFail() {
            showHeartView();
        }
    };

    /**
     * Records which tickers were queued when the view was detached, so that onAttachedToWindow can
     * restart just those.
     */
    private boolean mClockPending, mShiftPending;

    /**
     * Both tickers re-post themselves every 1000 ms, so each keeps running until its message is
     * removed. The clock ticker writes the current time into mTotalTime. The shift ticker adds one
     * second to mCurrentTime only in timeshift mode, but it keeps re-posting in any mode until
     * switchLiveStatus or onDetachedFromWindow removes it.
     */
    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_REFRSH_CURRENT_TIME:
                    mTotalTime.setText(DateUtils.formatNow("HH:mm:ss"));
                    mHandler.sendEmptyMessageDelayed(MSG_REFRSH_CURRENT_TIME, 1000);
                    break;
                case MSG_REFRSH_TIME_SHIFT_TIME:
                    if (mCurrentStatus.equals("timeshift")) {
                        String currentTime = mCurrentTime.getText().toString();
                        String endTimeStr = DateUtils.addOneSecond(currentTime, "HH:mm:ss");
                        mCurrentTime.setText(endTimeStr);
                    }
                    mHandler.sendEmptyMessageDelayed(MSG_REFRSH_TIME_SHIFT_TIME, 1000);
                    break;
            }
        }
    };

    /**
     * Forwards choices from the settings panel to the player; the subtitle choice is accepted and
     * does nothing.
     */
    private PlayerSettingPanel.SettingListener onSettingItemClickListener = new PlayerSettingPanel.SettingListener() {
        @Override
        public void onQualityClick(ElementPlayInfo data) {
            setQualityData(data);
        }

        @Override
        public void onAudioClick(ElementContentInfo.VideoInfo data) {
            setVolTrackData(data);
        }

        @Override
        public void onSubtitleClick(ElementContentInfo.VideoInfo data) {

        }

        @Override
        public void onScreenClick(int playScreen) {
            mMediaPlayer.setScreenScale(playScreen);
        }
    };

    public LiveFullController(Context context) {
        this(context, null);
    }

    public LiveFullController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each instance starts in "live" mode, and the fade animations are loaded once here and shared
     * by all show and hide calls.
     */
    public LiveFullController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mCurrentStatus = "live";
        showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_in);
        hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_out);
    }

    /**
     * Turning off the title's selected state stops the MarqueeTextView scrolling. The bottom bar
     * is left alone here, so its visibility stays as initSeekBar last set it.
     */
    private void hideAllViews() {
        mTitle.setSelected(false);
        mTitle.setFocusable(false);
        ViewVisibility.hide(mTopContainer);
        mTopContainer.setAnimation(hideAnim);
        ViewVisibility.hide(mStatusView);
        lockScreen.setVisibility(GONE);
        mCenterPlayView.setVisibility(GONE);
    }

    /**
     * Turns seek-bar progress into seconds behind live, with progress 1000 meaning live. For
     * example, timeShift "2" gives totalS 7200; progress 750 gives percent 250 and a result of 250
     * × 7200 / 1000 = 1800 s. The product percent × totalS is an int, so it stays in range only
     * while timeShift is at most 596 hours.
     */
    private int setTimeShift(int progress) {
        int totalS = Integer.parseInt(mContentInfo.timeShift) * TIMESHIF_DURATION;
        int percent = 1000 - progress;
        return percent * totalS / 1000;
    }

    /**
     * Same offset as setTimeShift, shown as a wall-clock time. Integer.parseInt throws if
     * timeShift is not numeric, and this runs on every progress change outside catchup.
     */
    private void initStartTime(int progress) {
        int totalS = Integer.parseInt(mContentInfo.timeShift) * TIMESHIF_DURATION;
        int percent = 1000 - progress;
        int shiftS = percent * totalS / 1000;
        // Subtracts the same shift from the current wall-clock time, then restarts the shift
        // ticker so the label moves forward from the new time one second later.
        String endTimeStr = DateUtils.shiftDateTime(DateUtils.formatNow("HH:mm:ss"), shiftS, "HH:mm:ss");
        mCurrentTime.setText(endTimeStr);
        mHandler.removeMessages(MSG_REFRSH_TIME_SHIFT_TIME);
        mHandler.sendEmptyMessageDelayed(MSG_REFRSH_TIME_SHIFT_TIME, 1000);
    }

    /**
     * In catchup, shows the full play bar with the stream duration and position. In live and
     * timeshift, hides the play buttons; the time-line label and current-time label appear only in
     * timeshift. The bottom bar appears only when the channel's isTimeShift is "yes", and that
     * also starts the clock ticker in mTotalTime.
     */
    private void initSeekBar() {
        if (mCurrentStatus.equals("catchup")) {
            ViewVisibility.show(mBottomView);
            ViewVisibility.show(mCenterPlayView);
            ViewVisibility.show(mPlayView);
            ViewVisibility.show(mTimeLine);
            ViewVisibility.show(mCurrentTime);
            mTotalTime.setText(stringForTime(mMediaPlayer.getDuration()));
            mCurrentTime.setText(stringForTime(mMediaPlayer.getCurrentPosition()));
        } else {
            ViewVisibility.hide(mPlayView);
            ViewVisibility.hide(mCenterPlayView);
            if (mCurrentStatus.equals("live")) {
                ViewVisibility.hide(mTimeLine);
                ViewVisibility.hide(mCurrentTime);
            } else {
                ViewVisibility.show(mTimeLine);
                ViewVisibility.show(mCurrentTime);
            }

            if (mContentInfo.isTimeShift.equals("yes")) {
                ViewVisibility.show(mBottomView);
                mTotalTime.setText(DateUtils.formatNow("HH:mm:ss"));

                // Removes any queued clock tick before posting a new one, so calling this on each
                // overlay show does not stack several tickers that would run at once.
                mHandler.removeMessages(MSG_REFRSH_CURRENT_TIME);
                mHandler.sendEmptyMessageDelayed(MSG_REFRSH_CURRENT_TIME, 1000);
            } else {
                ViewVisibility.hide(mBottomView);
            }
        }
    }

    /**
     * Sizes are raw pixel values, because LayoutParams takes pixels. In full screen the top bar is
     * 124 px tall and the 42 px status icon sits 98 px down; otherwise the bar is 80 px and the
     * icon sits 68 px down, and both use a 48 px left inset.
     */
    private void initTopView() {
        ViewGroup.LayoutParams layoutParams = mTopContainer.getLayoutParams();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, 42);

        if (mMediaPlayer.isFullScreen()) {
            layoutParams.height = 124;
            params.setMargins(48, 98, 0, 0);
        } else {
            layoutParams.height = 80;
            params.setMargins(48, 68, 0, 0);
        }
        mStatusImageview.setLayoutParams(params);
        mTopContainer.setLayoutParams(layoutParams);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.live_player_controller;
    }

    /**
     * Looks up every child in the inflated layout and routes all button clicks to onClick and
     * seek-bar events to this class. mSettingView is the container the settings panel is built on
     * later in setContentInfo.
     */
    @Override
    protected void initView() {
        super.initView();

        mStatusView = (FrameLayout) mControllerView.findViewById(R.id.live_status_layout);
        mTitle = (MarqueeTextView) mControllerView.findViewById(R.id.live_title);
        mTopContainer = (LinearLayout) mControllerView.findViewById(R.id.live_top_container);
        mLoadingProgress = (ProgressBar) mControllerView.findViewById(R.id.live_loading);
        mSpeedView = (TextView) mControllerView.findViewById(R.id.speed_view);
        mErrorView = mControllerView.findViewById(R.id.error_layout);
        mTvErrorRetry = (TextView) mControllerView.findViewById(R.id.live_error_retry);
        mFullScreenButton = (ImageView) mControllerView.findViewById(R.id.live_fullscreen);
        mSetting = (ImageView) mControllerView.findViewById(R.id.live_setting);
        mStatusImageview = (ImageView) mControllerView.findViewById(R.id.live_status);
        mHorBackButton = (FrameLayout) mControllerView.findViewById(R.id.hor_back);
        mSettingView = mControllerView.findViewById(R.id.live_setting_layout);
        mBottomView = (RelativeLayout) mControllerView.findViewById(R.id.live_bottom_container);

        mCurrentTime = (TextView) mControllerView.findViewById(R.id.curr_time);
        mTotalTime = (TextView) mControllerView.findViewById(R.id.total_time);

        mTimeLine = (TextView) mControllerView.findViewById(R.id.time_line);
        mPlayView = (ImageView) mControllerView.findViewById(R.id.player_play);
        mCenterPlayView = (ImageView) mControllerView.findViewById(R.id.center_player_play);
        mSeekBarView = (SeekBar) mControllerView.findViewById(R.id.seekBar);
        lockScreen = (ImageView) mControllerView.findViewById(R.id.lock_screen);

        mTvErrorRetry.setOnClickListener(this);
        mFullScreenButton.setOnClickListener(this);
        mSetting.setOnClickListener(this);
        mPlayView.setOnClickListener(this);
        mCenterPlayView.setOnClickListener(this);
        mHorBackButton.setOnClickListener(this);
        mSeekBarView.setOnSeekBarChangeListener(this);
        lockScreen.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Full screen moves the controller to another parent; the tickers stopped on detach go on.
        if (mClockPending && !mHandler.hasMessages(MSG_REFRSH_CURRENT_TIME))
            mHandler.sendEmptyMessageDelayed(MSG_REFRSH_CURRENT_TIME, 1000);
        // Checking hasMessages first keeps a ticker that was already posted since the view was
        // re-attached from running twice.
        if (mShiftPending && !mHandler.hasMessages(MSG_REFRSH_TIME_SHIFT_TIME))
            mHandler.sendEmptyMessageDelayed(MSG_REFRSH_TIME_SHIFT_TIME, 1000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // The pending flags must be read before removeMessages runs; afterwards hasMessages would
        // always return false.
        mClockPending = mHandler.hasMessages(MSG_REFRSH_CURRENT_TIME);
        mShiftPending = mHandler.hasMessages(MSG_REFRSH_TIME_SHIFT_TIME);
        mHandler.removeMessages(MSG_REFRSH_CURRENT_TIME);
        mHandler.removeMessages(MSG_REFRSH_TIME_SHIFT_TIME);
    }

    /**
     * Only the auth code is used in this class, by setQualityData to decide whether to pass DRM
     * data on a quality switch.
     */
    public void setDrmData(String authUrl, String authCode) {
        mAuthUrl = authUrl;
        mAuthCode = authCode;
    }

    /**
     * Must be called before setContentInfo, which builds the settings panel with the activity
     * stored here; the activity also goes to HeartBeatManager.
     */
    public void setContentId(String scheduleId, String channelId, AppCompatActivity activity) {
        mScheduleId = scheduleId;
        mChannelId = channelId;
        mActivity = activity;
    }

    /**
     * Sets the channel name as the title only if no title is set yet, so an earlier setTitle call
     * wins. The settings panel is rebuilt on every call from a new ElementContentInfo that carries
     * only the channel's tracks, which replaces any quality list given earlier through setQuality.
     */
    public void setContentInfo(ElementChannelInfo contentInfo, Handler handler) {
        mContentInfo = contentInfo;
        mActivityHandler = handler;
        if (mTitle != null && TextUtils.isEmpty(mTitle.getText())) {
            mTitle.setText(contentInfo.channelName);
        }
        //init setting panel
        ElementContentInfo elementContentInfo = new ElementContentInfo();
        elementContentInfo.tracks = contentInfo.tracks;
        mSettingControl = new PlayerSettingPanel(mActivity, mSettingView);
        mSettingControl.setContent(elementContentInfo);
        mSettingControl.setOnSettingListener(onSettingItemClickListener);
    }

    /**
     * The case values match the state names in the log calls: 0 idle, 1 preparing, 2 prepared, 3
     * playing, 4 paused, 5 completed, 6 buffering, 7 buffered and -1 error. Record ticks start on
     * playing and buffered, and stop on buffering, paused and completed, so viewing time is
     * counted only while frames play.
     */
    @Override
    public void setPlayState(int state) {
        super.setPlayState(state);

        switch (state) {
            case 0:
                Logger.logInfo(TAG, "STATE_IDLE");
                hide();
                hintProgress();
                // On idle the player gets the current lock state, while prepared and completed
                // clear the lock; a new stream therefore starts unlocked.
                mMediaPlayer.setLock(mIsLocked);
                mIsPrepared = false;
                break;
            case 1:
                Logger.logInfo(TAG, "STATE_PREPARING");
                mIsPrepared = true;
                showProgress();
                break;
            case 2:
                Logger.logInfo(TAG, "STATE_PREPARED");
                mIsPrepared = true;
                mIsLocked = false;
                hintProgress();
                break;
            case 6:
                Logger.logInfo(TAG, "STATE_BUFFERING");
                mIsPrepared = false;
                showProgress();
                post(mShowProgress);
                mPlayView.setSelected(true);
                mCenterPlayView.setSelected(true);
                RecordManager.getInstance().cancelTicks();
                break;
            case 7:
                Logger.logInfo(TAG, "STATE_BUFFERED");
                mIsPrepared = true;
                RecordManager.getInstance().startTicks();
                showErrorRetry(false);
                hintProgress();
                break;
            case 3:
                Logger.logInfo(TAG, "STATE_PLAYING");
                if (!mIsPostedTime) {
                    mIsPostedTime = true;
                    RecordManager.getInstance().postCurrentRecord();
                }

                // Called on every STATE_PLAYING, including each resume, unlike postCurrentRecord
                // above, which runs once.
                HeartBeatManager.getInstance().start(mActivity, mHeartListener);
                RecordManager.getInstance().startTicks();
                mPlayView.setSelected(true);
                mCenterPlayView.setSelected(true);
                mIsPrepared = true;
                post(mShowProgress);
                showErrorRetry(false);
                break;
            case 4:
                Logger.logInfo(TAG, "STATE_PAUSED");
                mPlayView.setSelected(false);
                mCenterPlayView.setSelected(false);
                RecordManager.getInstance().cancelTicks();
                break;
            case -1:
                Logger.logInfo(TAG, "STATE_ERROR");
                mIsPrepared = false;
                break;
            case 5:
                Logger.logInfo(TAG, "STATE_PLAYBACK_COMPLETED");
                RecordManager.getInstance().cancelTicks();
                mCenterPlayView.setVisibility(GONE);
                hide();
                mIsLocked = false;
                mMediaPlayer.setLock(false);
                break;
        }
    }

    public void setTitle(String title) {
        if (title != null && mTitle != null) {
            mTitle.setText(title);
        }
    }

    /**
     * Switches the audio track by the serial number of the chosen track.
     */
    private void setVolTrackData(ElementContentInfo.VideoInfo data) {
        mMediaPlayer.playVolTrack(data.trackSn);
    }

    /**
     * An entry with an empty playUrl is ignored. The chosen quality name is saved as the app-wide
     * preference, and when the channel's auth code is "aes128" (any case), the entry's sign code
     * is sent as DRM data before the player switches to the new URL.
     */
    private void setQualityData(ElementPlayInfo data) {
        if (data.playUrl.isEmpty())
            return;

        AppSettings.getInstance().setQualityCode(data.qualityName);
        if (mAuthCode.equalsIgnoreCase("aes128")) {
            mMediaPlayer.setDrmData(data.signCode, mAuthCode);
        }

        mMediaPlayer.setResolution(data.playUrl);
    }

    /**
     * While locked, back is consumed and nothing else happens. In full screen, back leaves full
     * screen, closes the settings panel and restores the normal layout through setPlayerState(10).
     * Only in normal layout does back fall through to the base class.
     */
    @Override
    public boolean onBackPressed() {
        if (mIsLocked) {
            return true;
        }
        if (mMediaPlayer.isFullScreen()) {
            hide();
            mMediaPlayer.stopFullScreen();
            mSettingControl.hidePanel();
            setPlayerState(10);
            return true;
        }

        return super.onBackPressed();
    }

    public void showAuthNoBuy() {
        mMediaPlayer.showNeverBuy();
    }

    @Override
    public void showProgress() {
        super.showProgress();
        mLoadingProgress.setVisibility(View.VISIBLE);
        TrafficMonitor.getInstance().start(mSpeedView);
    }

    @Override
    public void hintProgress() {
        super.hintProgress();
        mLoadingProgress.setVisibility(View.GONE);
        TrafficMonitor.getInstance().stop();
    }

    @Override
    public void show() {
        show(sDefaultTimeout);
    }

    /**
     * Does nothing while the settings panel is open. The branch condition comes down to not
     * locked: unlocked shows the whole overlay, and locked shows only the lock button. The
     * fade-out is re-armed on every call, so repeated touches keep the overlay up; a timeout of 0
     * keeps it until hide runs.
     */
    private void show(int timeout) {
        if (mSettingView.getVisibility() == VISIBLE)
            return;

        if (!mShowing) {
            if ((mMediaPlayer.isFullScreen() && !mIsLocked) || (!mIsLocked)) {
                showAllViews();
            } else {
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

    /**
     * Stays hidden during preview, and on first entry until the player reports a prepared state.
     * The back button and lock button appear only in full screen. The settings button appears only
     * in live mode; other modes show the centre play button instead. The layout and seek bar are
     * refreshed on every show.
     */
    private void showAllViews() {
        if ((!mIsPrepared && isFirstIn) || mMediaPlayer.isPreView()) return;

        if (mMediaPlayer.isFullScreen()) {
            ViewVisibility.show(mHorBackButton);
            mHorBackButton.startAnimation(showAnim);
        } else {
            ViewVisibility.hide(mHorBackButton);
        }

        if (mCurrentStatus.equals("live")) {
            ViewVisibility.show(mSetting);
        } else {
            ViewVisibility.hide(mSetting);
            mCenterPlayView.setVisibility(VISIBLE);
        }

        if (mMediaPlayer.isFullScreen()) {
            lockScreen.setVisibility(VISIBLE);
            lockScreen.startAnimation(showAnim);
        }

        initTopView();
        initSeekBar();

        ViewVisibility.show(mTopContainer);
        mTopContainer.setAnimation(showAnim);
        isFirstIn = false;
        ViewVisibility.show(mStatusView);

        ViewVisibility.show(mTitle);
        mTitle.startAnimation(showAnim);
        mTitle.setSelected(true);
        mTitle.setFocusable(true);
    }

    /**
     * When leaving full screen the overlay views are hidden first, and hide then resets mShowing,
     * so the next touch shows them again with the normal-size layout.
     */
    public void doStartStopFullScreen() {
        if (mMediaPlayer.isFullScreen()) {
            hideAllViews();
            mMediaPlayer.stopFullScreen();
        } else {
            mMediaPlayer.startFullScreen();
        }
        hide();
    }

    @Override
    public void hide() {
        // In full screen while locked only the lock button was shown, so only that button is
        // hidden.
        if (mShowing) {
            if (mMediaPlayer.isFullScreen() && mIsLocked) {
                lockScreen.setVisibility(GONE);
                lockScreen.setAnimation(hideAnim);
            } else {
                hideAllViews();
            }
            mShowing = false;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.live_fullscreen:
            case R.id.hor_back:
                doStartStopFullScreen();
                break;
            case R.id.live_error_retry:
                showErrorRetry(false);
                mMediaPlayer.retryPlay();
                break;
            case R.id.center_player_play:
            case R.id.player_play:
                doPauseResume();
                break;
            case R.id.live_setting:
                // The settings panel is opened only in full screen; a tap in the small player
                // switches to full screen first.
                if (!mMediaPlayer.isFullScreen()) {
                    mMediaPlayer.startFullScreen();
                }
                mSettingControl.showPanel();
                break;
            case R.id.lock_screen:
                // Locking hides the overlay first, while mIsLocked is still false, so that hide
                // takes down all views and not just the lock button.
                if (!mIsLocked) {
                    lockScreen.setSelected(true);
                    hide();
                    mIsLocked = true;
                } else {
                    // Clearing mShowing makes show take its first branch again and rebuild the
                    // full overlay, though the lock button was already visible.
                    mShowing = false;
                    lockScreen.setSelected(false);
                    mIsLocked = false;
                    show();
                }
                break;
        }
    }

    /**
     * The clock ticker is always stopped here and only restarts when initSeekBar runs on the next
     * overlay show. Timeshift keeps the shift ticker running and turns off gestures. In live, the
     * seek bar is reset to 1000; its progress listener then restarts the shift ticker, so the
     * remove call after it has to stay after the reset.
     */
    public void switchLiveStatus(String currentStatus) {
        mCurrentStatus = currentStatus;
        mHandler.removeMessages(MSG_REFRSH_CURRENT_TIME);
        if (mCurrentStatus.equals("catchup")) {
            mHandler.removeMessages(MSG_REFRSH_TIME_SHIFT_TIME);
            mStatusImageview.setBackgroundResource(R.mipmap.live_icon_catch_up);
            mGestureEnabled = true;
        } else if (mCurrentStatus.equals("timeshift")) {
            mStatusImageview.setBackgroundResource(R.mipmap.live_icon_time_shift);
            mGestureEnabled = false;
        } else {
            mSeekBarView.setProgress(1000);
            mHandler.removeMessages(MSG_REFRSH_TIME_SHIFT_TIME);
            mStatusImageview.setBackgroundResource(R.mipmap.live_icon_live);
            mGestureEnabled = true;
        }
    }

    public String getCurrentStatus() {
        return mCurrentStatus;
    }

    /**
     * Only catchup has a real position. Progress is position / duration × max; for example 30000
     * ms of 120000 ms with max 1000 gives 250. The secondary bar is the buffer percentage × 10 and
     * fills completely from 95 % up. A zero or negative duration disables the bar. The method
     * returns the position in catchup and 0 in all other modes.
     */
    @Override
    protected int setProgress() {
        if (mMediaPlayer == null)
            return 0;

        if (mCurrentStatus.equals("catchup")) {
            int position = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();
            if (mSeekBarView != null) {
                if (duration > 0) {
                    mSeekBarView.setEnabled(true);
                    int progress = (int) (position * 1.0 / duration * mSeekBarView.getMax());
                    mSeekBarView.setProgress(progress);
                    Log.e(">>>>>", "setProgress" + progress);
                } else {
                    mSeekBarView.setEnabled(false);
                    Log.e(">>>>>", "setProgress ????");
                }

                int percent = mMediaPlayer.getBufferPercentage();
                if (percent >= 95) {
                    mSeekBarView.setSecondaryProgress(mSeekBarView.getMax());
                } else {
                    mSeekBarView.setSecondaryProgress(percent * 10);
                }
            }
            mTotalTime.setText(stringForTime(duration));
            mCurrentTime.setText(stringForTime(position));
            return position;
        } else {
            return 0;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Runs for programmatic changes too, since fromUser is not checked; catchup keeps its own
        // position label.
        if (!mCurrentStatus.equals("catchup")) {
            initStartTime(progress);
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The product is computed as a long because duration in ms × progress overflows an int:
        // 7,200,000 ms × 1000 is about 7.2 billion.
        if (mCurrentStatus.equals("catchup")) {//回看
            long newPosition = (long) mMediaPlayer.getDuration() * seekBar.getProgress() /
                    mSeekBarView.getMax();
            mMediaPlayer.seekTo((int) newPosition);
            Logger.logInfo("Dev", "onStopTrackingTouch==>" + seekBar.getProgress()
                    + "      " + seekBar.getMax() + "    " + newPosition);
            post(mShowProgress);
            show();
        } else {
            int progress = seekBar.getProgress();
            // A release short of the live end requests time shift. Users with time-shift rights
            // get onPlayTimeShift with the selected quality's time-shift URL rewritten to the
            // offset in seconds. Others see the bar snap back to live and get onBuyTimeShift. A
            // release at max closes time shift instead.
            if (progress < seekBar.getMax()) {
                initStartTime(progress);
                if (AppSettings.getInstance().isTimeShift()) {
                    int startSec = setTimeShift(progress);
                    String timeShiftUrl =
                            ScheduleTimeUtils.replaceOffset(mSettingControl.getSelectedQualityInfo().timeShiftUrl, startSec);
                    if (mCloseTimeShitListener != null)
                        mCloseTimeShitListener.onPlayTimeShift(timeShiftUrl);
                } else {
                    mSeekBarView.setProgress(1000);
                    if (mCloseTimeShitListener != null)
                        mCloseTimeShitListener.onBuyTimeShift();
                }
            } else {//关闭时移
                if (mCloseTimeShitListener != null)
                    mCloseTimeShitListener.onCloseTimeShift();
            }

        }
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
    protected void slideToChangePosition(float deltaX) {
        super.slideToChangePosition(deltaX);
    }

    /**
     * 10 is the normal layout and 11 is full screen, matching the log names; while locked, both
     * are ignored so the lock holds through layout changes. Normal layout fills the parent and
     * disables gestures, and full screen enables them.
     */
    @Override
    public void setPlayerState(int playerState) {
        switch (playerState) {
            case 10:
                Logger.logInfo(TAG, "PLAYER_NORMAL");
                if (mIsLocked)
                    return;

                FrameLayout.LayoutParams params
                        = new FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT
                );
                setLayoutParams(params);
                mGestureEnabled = false;
                mFullScreenButton.setSelected(false);
                break;

            case 11:
                Logger.logInfo(TAG, "PLAYER_FULL_SCREEN");
                if (mIsLocked)
                    return;

                mGestureEnabled = true;
                mFullScreenButton.setSelected(true);
                break;
        }
    }

    public void showHeartView() {
        mMediaPlayer.showHeartView();
    }

    @Override
    public void setBuyTip(String connectTxt) {
        super.setBuyTip(connectTxt);
    }

    /**
     * Also hidden on each buffered and playing state, and before a retry starts.
     */
    @Override
    public void showErrorRetry(boolean isShow) {
        mErrorView.setVisibility(isShow ? VISIBLE : GONE);
    }

    /**
     * The listener is called without a null check, so setOnCloseTimeShitListener must have been
     * called before any swipe reaches this controller.
     */
    @Override
    protected void swipeScreen(SwipeDirection direction) {
        super.swipeScreen(direction);
        mCloseTimeShitListener.onSwipeScreen(direction);
    }

    public void setOnCloseTimeShitListener(OnCloseTimeShitListener l) {
        mCloseTimeShitListener = l;
    }

    /**
     * Lets the host react to time-shift choices made on the seek bar, and to swipes, while this
     * controller only reports them.
     */
    public interface OnCloseTimeShitListener {
        void onCloseTimeShift();

        void onPlayTimeShift(String url);

        void onBuyTimeShift();

        void onSwipeScreen(SwipeDirection direction);
    }

    @Override
    public void setPreView(boolean isPreview, int time) {

    }

    /**
     * Needs the settings panel made by setContentInfo; a later setContentInfo builds a new panel,
     * so this has to be called again after it.
     */
    public void setQuality(ArrayList<ElementPlayInfo> qualityList) {
        mSettingControl.setPlayInfos(qualityList);
    }
}
