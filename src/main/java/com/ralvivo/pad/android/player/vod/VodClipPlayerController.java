/*
 * Drives a clip playback overlay from the player's state callbacks, keeps the seek bar and time
 * labels in step with the player, and opens a settings panel for audio track and screen scale.
 * setPlayState and setPlayerState receive numeric codes. These toggle mIsPrepared, the loading
 * spinner with its traffic monitor, and record ticks, and showAllViews only reveals the bars once
 * mIsPrepared is set. setContentInfo builds the panel from mActivity, and completion and the back
 * button finish that activity, so setActivity is expected to run first. A seek drag suspends
 * progress updates and the fade-out timer until the touch ends, then seeks the player and restarts
 * both.
 */
package com.ralvivo.pad.android.player.vod;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import app.playback.RecordManager;
import app.playback.TrafficMonitor;

import com.ralvivo.pad.android.R;
import com.ralvivo.pad.android.player.BaseVideoController;
import com.ralvivo.pad.android.player.PlayerSettingPanel;
import com.ralvivo.pad.android.player.widget.MarqueeTextView;
import com.ralvivo.pad.android.utils.Logger;
import com.tellato.xmedia.elements.ElementContentInfo;
import com.tellato.xmedia.elements.ElementPlayInfo;

public class VodClipPlayerController extends BaseVideoController implements View.OnClickListener,
        SeekBar.OnSeekBarChangeListener {
    private static final String TAG = "VodClipPlayerController";

    private Activity mActivity;
    private View mHorBackButton;
    private ImageView mSetting;

    // 视频源
    private ElementContentInfo mContentInfo;
    /**
     * Holds the last audio track picked in the settings panel and is set only by onAudioClick.
     */
    private ElementContentInfo.VideoInfo mCurrentAudioInfo = null;
    private SeekBar mVideoProgress;
    private TextView mTotalTime;
    private TextView mCurrTime;
    private TextView mSpeedView;
    private RelativeLayout mTopLayout;
    private MarqueeTextView mTitle;
    private RelativeLayout mBottomContainer;
    private ImageView mPlayButton;

    private View mErrorView;
    private View mErrorBtn;
    private PlayerSettingPanel mSettingControl;
    private static final int MSG_PLAY_COMPLETE = 1;
    /**
     * True from the start of a seek-bar touch until its release. While it is set, setProgress
     * returns early so the thumb is not pulled away from the finger.
     */
    private boolean mIsDragging;
    /**
     * Gates showAllViews. It is set for preparing, prepared, playing and buffered states, and
     * cleared for error, idle and buffering.
     */
    private boolean mIsPrepared;
    // 切换层的动画
    private Animation showAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_in);
    private Animation hideAnim = AnimationUtils.loadAnimation(getContext(), R.anim.anim_alpha_out);
    private ProgressBar mLoadingProgress;

    /**
     * Bound to the main looper, so the activity is finished on the UI thread in a later loop pass
     * rather than inside setPlayState.
     */
    private Handler myHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_PLAY_COMPLETE:
                    // 播放完成后关闭当前页面
                    mActivity.finish();
                    break;
            }
        }
    };

    /**
     * Subtitle and quality picks are ignored. An audio pick is remembered and switches the
     * player's track, and a screen pick is passed straight to the player as a scale code.
     */
    private PlayerSettingPanel.SettingListener onSettingItemClickListener = new PlayerSettingPanel.SettingListener() {
        @Override
        public void onSubtitleClick(ElementContentInfo.VideoInfo position) {
        }

        @Override
        public void onAudioClick(ElementContentInfo.VideoInfo position) {
            Logger.logDebug(TAG, "onAudioClick==>" + position.trackSn);
            mCurrentAudioInfo = position;
            setVolTrackData(position);
        }

        @Override
        public void onQualityClick(ElementPlayInfo position) {
        }

        @Override
        public void onScreenClick(int position) {
            setScreenData(position);
        }
    };

    public VodClipPlayerController(Context context) {
        this(context, null);
    }

    public VodClipPlayerController(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodClipPlayerController(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Clearing the title's selection undoes the setSelected(true) made in showAllViews.
     */
    private void hideAllViews() {
        mTitle.setVisibility(GONE);
        mTitle.startAnimation(hideAnim);
        mTopLayout.setVisibility(GONE);
        mTopLayout.setAnimation(hideAnim);
        mTitle.setSelected(false);
        mBottomContainer.setVisibility(GONE);
        mBottomContainer.startAnimation(hideAnim);
    }

    /**
     * 屏幕缩放
     */
    private void setScreenData(int code) {
        mMediaPlayer.setScreenScale(code);
    }

    /**
     * 设置伴音
     */
    private void setVolTrackData(ElementContentInfo.VideoInfo videoInfo) {
        Log.e(TAG, "setVolTrackData==>: " + videoInfo.trackSn);
        mMediaPlayer.playVolTrack(videoInfo.trackSn);
    }

    /**
     * 显示控制条或底部按钮
     */
    private void show(int timeout) {
        // When full screen and locked, only mShowing flips and the bars stay hidden.
        if (!mShowing) {
            if (!mMediaPlayer.isFullScreen() || !mIsLocked) {
                showAllViews();
            }
            mShowing = true;
        }
        // Each call cancels any pending fade-out and reschedules it, so repeated calls extend
        // visibility. A timeout of 0 keeps the bars up until hide is called.
        removeCallbacks(mFadeOut);
        if (timeout != 0) {
            postDelayed(mFadeOut, timeout);
        }
    }

    private void showAllViews() {
        // If not yet prepared, nothing is shown, although show still sets mShowing. A later show
        // then skips showAllViews until hide has reset mShowing.
        if (!mIsPrepared) {
            return;
        }
        mTitle.setSelected(true);
        mTitle.requestFocus();
        mTitle.setVisibility(View.VISIBLE);
        mTopLayout.setVisibility(View.VISIBLE);
        mTopLayout.setAnimation(showAnim);
        mBottomContainer.setVisibility(View.VISIBLE);
        mBottomContainer.startAnimation(showAnim);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.vod_clip_player_controller;
    }

    @Override
    public void hide() {
        if (mShowing) {
            // Mirrors show: under a full-screen lock the views were never revealed, so only the
            // flag is reset.
            if (!mMediaPlayer.isFullScreen() || !mIsLocked) {
                hideAllViews();
            }
            mShowing = false;
        }
    }

    @Override
    public void hintProgress() {
        super.hintProgress();
        mLoadingProgress.setVisibility(GONE);
        // Pairs with showProgress, which started the monitor that writes speed into mSpeedView.
        TrafficMonitor.getInstance().stop();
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
        mSpeedView = mControllerView.findViewById(R.id.speed_view);
        mPlayButton = mControllerView.findViewById(R.id.player_play);
        mHorBackButton = mControllerView.findViewById(R.id.hor_back);
        mSetting = mControllerView.findViewById(R.id.player_setting);
        mSettingView = mControllerView.findViewById(R.id.setting_layout);
        mErrorView = mControllerView.findViewById(R.id.error_layout);
        mErrorBtn = mControllerView.findViewById(R.id.vod_error_retry);
        // This controller is its own click and seek listener. mSettingView, found above, is handed
        // to the settings panel later in setContentInfo.
        mSetting.setOnClickListener(this);
        mPlayButton.setOnClickListener(this);
        mHorBackButton.setOnClickListener(this);
        mVideoProgress.setOnSeekBarChangeListener(this);
        mErrorBtn.setOnClickListener(this);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }

    @Override
    public boolean onBackPressed() {
        //查看是否有锁屏
        if (mIsLocked) {
            return true;
        }
        if (mMediaPlayer.isFullScreen()) {
            mMediaPlayer.stopFullScreen();
            setPlayerState(10);
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.hor_back:
                mActivity.finish();
                break;
            case R.id.player_play:
                doPauseResume();
                break;
            case R.id.player_setting:
                // mSettingControl exists only after setContentInfo has run.
                mSettingControl.showPanel();
                break;
            case R.id.vod_error_retry:
                // The error view is hidden before retrying, so a new failure can show it again.
                showErrorRetry(false);
                mMediaPlayer.retryPlay();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Updates made by setProgress are ignored. Only user drags preview a time in the
        // current-time label.
        if (!fromUser) {
            return;
        }
        long duration = mMediaPlayer.getDuration();
        // The product is taken in long before dividing. For example, with a duration of 600000 ms,
        // a max of 1000 and a progress of 250, the result is 150000 ms.
        long newPosition = (duration * progress) / mVideoProgress.getMax();
        if (mCurrTime != null) {
            mCurrTime.setText(stringForTime((int) newPosition));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Stops the periodic progress refresh and the auto-hide while the finger is down.
        mIsDragging = true;
        removeCallbacks(mShowProgress);
        removeCallbacks(mFadeOut);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        long duration = mMediaPlayer.getDuration();
        long newPosition = (duration * seekBar.getProgress()) / mVideoProgress.getMax();
        // The position is derived the same way as in onProgressChanged. Afterwards, refreshes
        // resume and show restarts the default fade-out.
        mMediaPlayer.seekTo((int) newPosition);
        mIsDragging = false;
        post(mShowProgress);
        show();
    }

    @Override
    public void onTouch() {
        super.onTouch();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Returning false leaves the touch unconsumed.
        return false;
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    @Override
    public void setBuyTip(String tip) {
        super.setBuyTip(tip);
    }

    public void setContentInfo(ElementContentInfo contentInfo, int episodeIndex, boolean isVod) {
        mContentInfo = contentInfo;
        mSetting.setVisibility(VISIBLE);
        mSettingControl = new PlayerSettingPanel(mActivity, mSettingView);
        // 设置全部的事件
        mSettingControl.setOnSettingListener(onSettingItemClickListener);
        // isVod is passed straight to the panel's subtitle-hiding switch.
        mSettingControl.setHidedSubtitle(isVod);

        // A clip counts as a single video only when episodeTotal is "1" and episodeUpdated is "0".
        // In that case the panel gets false for the episode flag. Both fields are dereferenced, so
        // they must be non-null.
        boolean isSingleVideo = mContentInfo.episodeTotal.equals("1") && mContentInfo.episodeUpdated.equals("0");
        mSettingControl.setContentWithEpisode(mContentInfo, !isSingleVideo, episodeIndex);

    }

    @Override
    public void setPlayState(int playState) {
        super.setPlayState(playState);
        switch (playState) {
            // An error clears mIsPrepared and stops record ticks. Loading and error views are left
            // to other callers.
            case -1:
                Logger.logInfo(TAG, "STATE_ERROR");
                mIsPrepared = false;
                RecordManager.getInstance().cancelTicks();
                break;
            // Idle resets the lock both here and on the player, so a new playback starts unlocked.
            case 0:
                Logger.logInfo(TAG, "STATE_IDLE");
                hide();
                hintProgress();
                mIsLocked = false;
                mIsPrepared = false;
                mMediaPlayer.setLock(false);
                break;
            // Marking the controller prepared while still preparing lets the bars appear during
            // loading.
            case 1:
                Logger.logInfo(TAG, "STATE_PREPARING");
                showProgress();
                mIsPrepared = true;
                break;
            case 2:
                Logger.logInfo(TAG, "STATE_PREPARED");
                hintProgress();
                mIsPrepared = true;
                mPlayButton.setVisibility(View.VISIBLE);
                break;
            case 3:
                Logger.logInfo(TAG, "STATE_PLAYING");
                mIsPrepared = true;
                // Posting mShowProgress starts the progress refresh, and the record ticks begin
                // counting.
                post(mShowProgress);
                mPlayButton.setSelected(true);
                RecordManager.getInstance().startTicks();
                break;
            case 4:
                Logger.logInfo(TAG, "STATE_PAUSED");
                mPlayButton.setSelected(false);
                RecordManager.getInstance().cancelTicks();
                break;
            case 5:
                Logger.logInfo(TAG, "STATE_PLAYBACK_COMPLETED");
                // Finishing goes through myHandler rather than calling finish here.
                myHandler.sendEmptyMessage(MSG_PLAY_COMPLETE);
                break;
            // Buffering hides the bars from show and pauses record ticks, and state 7 restarts
            // both.
            case 6:
                Logger.logInfo(TAG, "STATE_BUFFERING");
                showProgress();
                mIsPrepared = false;
                RecordManager.getInstance().cancelTicks();
                break;
            case 7:
                hintProgress();
                mIsPrepared = true;
                RecordManager.getInstance().startTicks();
                Logger.logInfo(TAG, "STATE_BUFFERED");
                break;
        }
    }

    @Override
    public void setPlayerState(int playerState) {
        // Both modes are ignored while locked. Normal mode fills the parent and disables gestures,
        // and full screen enables them.
        switch (playerState) {
            case 10:
                Logger.logInfo(TAG, "PLAYER_NORMAL");
                if (mIsLocked) {
                    return;
                }
                setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                mGestureEnabled = false;
                break;
            case 11:
                Logger.logInfo(TAG, "PLAYER_FULL_SCREEN");
                if (mIsLocked) {
                    return;
                }
                mGestureEnabled = true;
                break;
        }
    }

    @Override
    protected int setProgress() {
        if (mMediaPlayer == null || mIsDragging) {
            // Returns 0 when there is no player or while dragging, so the user's thumb position is
            // kept.
            return 0;
        }
        int position = mMediaPlayer.getCurrentPosition();

        int duration = mMediaPlayer.getDuration();
        if (mVideoProgress != null) {
            if (duration > 0) {
                mVideoProgress.setEnabled(true);
                // The value is computed in double so the ratio is not truncated to 0. For example,
                // position 30000 with duration 120000 and a max of 1000 gives 250.
                int pos = (int) (1.0 * position / duration * mVideoProgress.getMax());
                mVideoProgress.setProgress(pos);
            } else {
                // A duration of 0 or less disables the bar, since no position can be mapped.
                mVideoProgress.setEnabled(false);
            }
            int percent = mMediaPlayer.getBufferPercentage();
            // Below 95, percent times 10 is used, so 50 gives 500, which is half of a max of 1000.
            // At 95 or more the bar is filled to max.
            if (percent >= 95) { // 解决缓冲进度不能100%问题
                mVideoProgress.setSecondaryProgress(mVideoProgress.getMax());
            } else {
                mVideoProgress.setSecondaryProgress(percent * 10);
            }
        }

        if (mTotalTime != null) {
            mTotalTime.setText(stringForTime(duration));
        }
        if (mCurrTime != null) {
            mCurrTime.setText(stringForTime(position));
        }

        // The player's title is only a fallback when the label is empty, so text from setTitle
        // wins.
        if (mTitle != null && TextUtils.isEmpty(mTitle.getText())) {
            mTitle.setText(mMediaPlayer.getTitle());
        }

        return position;
    }

    public void setTitle(String title) {
        if (mTitle != null) {
            // A null title is ignored and the current text stays.
            if (title != null) {
                mTitle.setText(title);
            }
        }
    }

    @Override
    public void show() {
        // Uses the base class's default timeout, so the bars fade after that delay unless show is
        // called again.
        show(sDefaultTimeout);
    }

    @Override
    public void showErrorRetry(boolean show) {
        mErrorView.setVisibility(show ? VISIBLE : GONE);
    }

    @Override
    public void showProgress() {
        super.showProgress();
        mLoadingProgress.setVisibility(VISIBLE);
        // The monitor runs until hintProgress stops it.
        TrafficMonitor.getInstance().start(mSpeedView);
    }

    @Override
    protected void slideToChangePosition(float deltaX) {
        super.slideToChangePosition(deltaX);
    }
}
