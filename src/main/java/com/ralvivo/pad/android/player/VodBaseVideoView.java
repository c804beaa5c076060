/*
 * Playback view that owns one media engine, AndroidMediaPlayer or ExoMediaPlayer, chosen by
 * mUseAndroidMediaPlayer. It tracks the engine's life in mCurrentState and reports every change to
 * subclasses through setPlayState. A start call from the idle state creates the engine, sets the
 * data source and prepares asynchronously. When the engine reports onPrepared, the view seeks to
 * the intro end or the saved position and calls start again, which now simply starts the engine.
 * Engine callbacks also reach an optional mListener, while audio focus, screen-on, orientation
 * sensing and cache progress are kept alongside and torn down by release or stopPlayback.
 */
package com.ralvivo.pad.android.player;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.provider.Settings;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.playback.ViewUtils;

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.activity.VodDetailsActivity;
import com.ralvivo.pad.android.player.listener.MediaEngineInterface;
import com.ralvivo.pad.android.player.listener.MediaPlayerControl;
import com.ralvivo.pad.android.utils.AppSettings;
import com.ralvivo.pad.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import cache.CacheListener;
import cache.CacheServer;

public abstract class VodBaseVideoView extends FrameLayout implements MediaPlayerControl, MediaEngineInterface {

    public static final String TAG = VodBaseVideoView.class.getName();

    /**
     * Null until initPlayer and again after release or stopPlayback; isInPlaybackState requires
     * it.
     */
    protected MediaPlayerBase mMediaPlayer;
    /**
     * Optional outside listener that gets onInfo, onCompletion, onError and onPrepared before this
     * view reacts.
     */
    private MediaEngineInterface mListener;

    protected BaseVideoController mVideoController; //控制器


    /**
     * Always one of the STATE_ values below; each change is followed by setPlayState.
     */
    protected int mCurrentState = STATE_IDLE;

    /**
     * Values for mCurrentOrientation, whose initial 0 means no orientation has been recorded yet.
     */
    protected static final int PORTRAIT = 1;
    protected static final int LANDSCAPE = 2;
    protected static final int REVERSE_LANDSCAPE = 3;

    /**
     * isInPlaybackState treats ERROR, IDLE and PREPARING as not ready; every other state allows
     * start, pause, seek and position reads.
     */
    protected static final int STATE_ERROR = -1;
    protected static final int STATE_IDLE = 0;
    protected static final int STATE_PREPARING = 1;
    protected static final int STATE_PREPARED = 2;
    protected static final int STATE_PLAYING = 3;
    protected static final int STATE_PAUSED = 4;
    protected static final int STATE_COMPLETED = 5;
    protected static final int STATE_BUFFERING = 6;
    protected static final int STATE_BUFFERED = 7;


    protected int mCurrentOrientation = 0; //用于当前屏幕的方向
    protected boolean mAutoRotate; //是否根据重力进行旋转

    protected String mCurrentUrl; //当前播放视频的地址
    /**
     * onError does nothing at all unless this is true.
     */
    protected boolean mIsErrorRetry;
    protected String mCurrentTitle = "";

    protected String mPlaycount = "";
    protected String mVideoTime = "";

    /**
     * initPlayer takes the encrypted path only when mEncryptionType is non-empty.
     */
    protected String mAuthUrl = "";
    protected String mEncryptionType = "";
    protected String mCode = "";

    protected boolean mIsMute;
    /**
     * When true, startInPlaybackState checks the network before starting.
     */
    protected boolean mIsPreView = false;
    /**
     * Set by each start call and passed to prepareAsync.
     */
    protected boolean mIsSubTitle = false;


    protected int mCurrentPosition; //播放器当前的位置
    protected int mBufferPercentage; //缓冲的百分比
    protected boolean isLockFullScreen; //是否锁定全屏的状态
    protected boolean isCache; //是否通过缓存代理播放
    protected boolean addToPlayerManager;

    /**
     * Read only when initPlayer creates an engine, so a change takes effect once the current
     * engine is released.
     */
    protected boolean mUseAndroidMediaPlayer;

    /**
     * Returns false here, so the full-screen branches in the orientation handlers and the value 11
     * in startPrepare are reached only when a subclass overrides it.
     */
    @Override
    public boolean isFullScreen() {
        return false;
    }

    protected AudioManager mAudioManager;
    /**
     * Both are in milliseconds; titleDuration is the intro-skip target used by onPrepared.
     */
    private int titleDuration;
    private int endDuration;
    protected int mVodPreDuration = 0;
    protected SubtitleView mSubtitle;

    @Override
    public boolean isMute() {
        return mIsMute;
    }

    public int getEndDuration() {
        return endDuration;
    }

    /**
     * Takes seconds and stores milliseconds; the cast applies before the multiply, so the product
     * is int arithmetic. Example: 90 and 120 become 90000 and 120000.
     */
    public void setTitleEndDuration(long titleEnd, long endDuration) {
        this.titleDuration = (int) titleEnd * 1000;
        this.endDuration = (int) endDuration * 1000;
    }

    /**
     * Called after each assignment to mCurrentState, with the new value.
     */
    protected abstract void setPlayState(int state);

    /**
     * Called only from startPrepare, with 11 when isFullScreen is true and 10 otherwise.
     */
    protected abstract void setPlayerState(int state);

    protected AudioFocusHelper mAudioFocusHelper = new AudioFocusHelper();
    /**
     * Enabled in startPlay when mAutoRotate is set and disabled in release. Readings are in
     * degrees, and only three bands act: 340 and up is portrait, 260 to 280 is landscape, and 70
     * to 90 is reverse landscape. Any other reading, such as 10 or 300, leaves the orientation as
     * it was.
     */
    protected OrientationEventListener orientationEventListener = new OrientationEventListener(getContext()) {
        @Override
        public void onOrientationChanged(int orientation) {
            Log.e(">>>>>base ", "onOrientationChanged");

            if (mVideoController == null) return;
            Activity activity = ViewUtils.getActivity(mVideoController.getContext());
            if (activity == null) return;

            try {
                // A value of 0 means the system auto-rotate setting is off, so sensor changes are
                // ignored; if the setting is missing, the handler goes on as if rotation were
                // allowed.
                int locked = Settings.System.getInt(getContext().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION);
                if (locked == 0)
                    return;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            Logger.logDebug(TAG, "orientation=>" + orientation);
            if (orientation >= 340) { //屏幕顶部朝上
                onOrientationPortrait(activity);
            } else if (orientation >= 260 && orientation <= 280) { //屏幕左部朝上
                onOrientationLandscape(activity);
            } else if (orientation >= 70 && orientation <= 90) { //屏幕右部朝上
                onOrientationReverseLandscape(activity);
            }
        }
    };

    /**
     * Registered for the current URL in startPrepare and unregistered in release; it feeds
     * mBufferPercentage during cached playback, when onBufferingUpdate is ignored.
     */
    private CacheListener cacheListener = new CacheListener() {
        @Override
        public void onProgress(File cacheFile, String url, int percentsAvailable) {
            mBufferPercentage = percentsAvailable;
        }
    };

    public VodBaseVideoView(@NonNull Context context) {
        this(context, null);
    }

    public VodBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VodBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Taken from the application context and used by AudioFocusHelper for focus requests.
        mAudioManager = (AudioManager)
                getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private CacheServer getCacheServer() {
        return VideoCacheHolder.getCache(getContext().getApplicationContext());
    }

    /**
     * Only records the new orientation and never changes the activity's requested orientation. It
     * is skipped while full screen is locked, when auto-rotate is off, or when the orientation is
     * already portrait; past those checks every path sets PORTRAIT.
     */
    protected void onOrientationPortrait(Activity activity) { //直立
        Log.e(">>>>>", "vod onOrientationPortrait");
        if (isLockFullScreen) return;
        if (!mAutoRotate) return;
        if (mCurrentOrientation == PORTRAIT) return;

        if (mCurrentOrientation == LANDSCAPE || mCurrentOrientation == REVERSE_LANDSCAPE) {
            if (!isFullScreen()) {
                mCurrentOrientation = PORTRAIT;
                return;
            }
        }
        mCurrentOrientation = PORTRAIT;
    }

    /**
     * Coming from portrait while full screen, it only records LANDSCAPE; in every other case it
     * records LANDSCAPE and asks the activity for sensor landscape. Unlike the portrait handler,
     * it does not check isLockFullScreen or mAutoRotate.
     */
    protected void onOrientationLandscape(Activity activity) { //横向
        if (mCurrentOrientation == LANDSCAPE) return;

        if (mCurrentOrientation == PORTRAIT && isFullScreen()) {
            mCurrentOrientation = LANDSCAPE;
            return;
        }
        mCurrentOrientation = LANDSCAPE;

        isFullScreen();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Follows the same rules as onOrientationLandscape but ends in a request for reverse
     * landscape.
     */
    protected void onOrientationReverseLandscape(Activity activity) { //反向横向
        if (mCurrentOrientation == REVERSE_LANDSCAPE) return;

        if (mCurrentOrientation == PORTRAIT && isFullScreen()) {
            mCurrentOrientation = REVERSE_LANDSCAPE;
            return;
        }
        mCurrentOrientation = REVERSE_LANDSCAPE;

        isFullScreen();
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }

    @Override
    public void setLock(boolean isLock) {
        isLockFullScreen = isLock;
    }

    /**
     * Creates the subtitle view once, on the application context.
     */
    private void initSubtitle() {
        if (mSubtitle == null) {
            mSubtitle = new SubtitleView(MainApplication.appContext);

            mSubtitle.setFractionalTextSize(0.06f);
            mSubtitle.setStyle(
                    new CaptionStyleCompat(
                            Color.WHITE,
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,
                            CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW,
                            Color.BLACK, null
                    )
            );
        }

        // Runs on every call, so this 5% size with white, edge-less text is the style that stays;
        // setCues(null) clears any cue left from earlier playback.
        if (mSubtitle != null) {
            mSubtitle.setFractionalTextSize(.05f);
            mSubtitle.setStyle(
                    new CaptionStyleCompat(
                            Color.WHITE,
                            Color.TRANSPARENT,
                            Color.TRANSPARENT,

                            CaptionStyleCompat.EDGE_TYPE_NONE,
                            Color.WHITE,
                            null
                    )
            );
            mSubtitle.setCues(null);
        }

        // When no engine exists yet, the view is handed over by the next initPlayer, which calls
        // this after createPlayer.
        if (mMediaPlayer != null) {
            mMediaPlayer.setSubtitleView(mSubtitle);
        }
    }

    /**
     * From IDLE it runs the full setup, from a ready state it just starts the engine, and in
     * PREPARING or ERROR it starts nothing. In every case the screen is kept on and focus is
     * requested. Example: the start call from onPrepared finds PREPARED and goes to
     * startInPlaybackState.
     */
    private void updatePlayer(Boolean autoPlay) {
        if (mCurrentState == STATE_IDLE) {
            startPlay(autoPlay);
        } else if (isInPlaybackState()) {
            startInPlaybackState();
        }

        setKeepScreenOn(true);
        mAudioFocusHelper.requestFocus();
    }


    protected boolean isInPlaybackState() {
        return (mMediaPlayer != null &&
                mCurrentState != STATE_ERROR &&
                mCurrentState != STATE_IDLE &&
                mCurrentState != STATE_PREPARING);
    }

    protected abstract boolean checkNetwork();

    /**
     * Builds an engine only if none exists, in this order: listener, data source mode,
     * createPlayer, subtitle view.
     */
    protected void initPlayer() {
        Logger.logDebug(TAG, "initPlayer=>");

        if (mMediaPlayer == null) {

            if (mUseAndroidMediaPlayer) {

                mMediaPlayer = new AndroidMediaPlayer();
                ((AndroidMediaPlayer) mMediaPlayer).setEngineListener(this);
            } else {
                mMediaPlayer = new ExoMediaPlayer(getContext());
                ((ExoMediaPlayer) mMediaPlayer).setListener(this);
            }


            if (mEncryptionType.isEmpty()) {
                mMediaPlayer.initDataSource(mAuthUrl, mCode);
            } else {
                mMediaPlayer.initEncryptedDataSource(mAuthUrl, mEncryptionType, mCode);
            }

            mMediaPlayer.createPlayer();

            initSubtitle();
        }
    }

    /**
     * The outside listener hears every info code first. Then the first rendered frame pauses
     * playback if the window is not visible, and buffering start and end move the state to
     * BUFFERING and BUFFERED, both still counted as playback states.
     */
    @Override
    public void onInfo(int what, int extra) {
        if (mListener != null) {
            mListener.onInfo(what, extra);
        }

        switch (what) {
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START: //开始渲染视频第一帧
                if (getWindowVisibility() != View.VISIBLE) {
                    pause();
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START: //视频暂停播放为了缓冲更多数据
                mCurrentState = STATE_BUFFERING;
                setPlayState(mCurrentState);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mCurrentState = STATE_BUFFERED;
                setPlayState(mCurrentState);
                break;
        }
    }

    @Override
    public void onBufferingUpdate(int percent) {
        // Ignored during cached playback, where cacheListener supplies the percentage.
        if (!isCache) this.mBufferPercentage = percent;
    }

    @Override
    public void onMiddle() {

    }

    /**
     * resume skips COMPLETED, but updatePlayer can still restart the engine because COMPLETED
     * counts as a playback state.
     */
    @Override
    public void onCompletion() {
        mCurrentState = STATE_COMPLETED;
        if (mListener != null) {
            mListener.onCompletion();
        }

        setPlayState(mCurrentState);
        setKeepScreenOn(false);
    }

    @Override
    public void onError() {
        if (!mIsErrorRetry) return;
        //记录当前播放位置
        mCurrentPosition = getCurrentPosition();
        // Set only after the position is read, because getCurrentPosition returns 0 once
        // isInPlaybackState is false; the saved value becomes the resume point for the next
        // onPrepared.
        mCurrentState = STATE_ERROR;
        if (mListener != null) {
            mListener.onError();
        }

        setPlayState(mCurrentState);
    }

    /**
     * Chooses the start point: with skip-intro on, no saved position and a known intro length, it
     * seeks to the intro end; otherwise it seeks to the saved position. Example: intro 90000 with
     * position 0 seeks to 90000, while a position of 45000 saved by onError resumes at 45000.
     * start(false, false) then finds PREPARED and starts the engine, also resetting mIsSubTitle to
     * false.
     */
    @Override
    public void onPrepared() {
        // Set before seekTo, which does nothing unless isInPlaybackState is true.
        mCurrentState = STATE_PREPARED;
        if (mListener != null) {
            mListener.onPrepared();
        }

        setPlayState(mCurrentState);
        int startPos = mCurrentPosition;
        if (AppSettings.getInstance().isSkipIntro() && mCurrentPosition <= 0 && titleDuration > 0) {
            Logger.logError(TAG, ">>>>>skip intro:   " + titleDuration);

            startPos = titleDuration;
        } else {
            Logger.logError(TAG, ">>>>continue play:   " + mCurrentPosition);
        }

        seekTo(startPos);

        start(false, false);
    }

    @Override
    public void showNeverBuy() {

    }

    /**
     * The static VodDetailsActivity.isPaused flag turns any start into a pause; otherwise playback
     * goes through updatePlayer without autoPlay.
     */
    @Override
    public void start(boolean showSub) {
        mIsSubTitle = showSub;
        if (VodDetailsActivity.isPaused) {
            pause();
        } else {
            updatePlayer(false);
        }
    }

    /**
     * Same as start(boolean), but autoPlay is passed on and selects the direct data source in
     * startPrepare.
     */
    @Override
    public void start(boolean showSub, boolean autoPlay) {
        mIsSubTitle = showSub;
        if (VodDetailsActivity.isPaused) {
            pause();
        } else {
            updatePlayer(autoPlay);
        }
    }

    /**
     * In preview mode, a true result from checkNetwork stops the start and leaves the state
     * unchanged.
     */
    protected void startInPlaybackState() {
        if (mIsPreView) {
            if (checkNetwork()) return;
        }

        mMediaPlayer.start();
        mCurrentState = STATE_PLAYING;

        setPlayState(mCurrentState);
    }

    /**
     * The orientation listener is enabled before the network check, so it stays on even when
     * checkNetwork aborts the start.
     */
    protected void startPlay(Boolean autoPlay) {
        if (mAutoRotate) {
            orientationEventListener.enable();
        }
        if (checkNetwork()) {
            return;
        }
        Logger.logDebug(TAG, "startPlay=>");
        initPlayer();
        startPrepare(autoPlay);
    }

    protected void startPrepare(Boolean autoPlay) {
        // A null or blank URL leaves the state IDLE and sets no source.
        if (mCurrentUrl == null || mCurrentUrl.trim().equals("")) return;
        try {
            // There are three routes: through the cache proxy (the buffer shows 100 if the URL is
            // already cached), directly in preview mode when autoPlay is set, or the plain URL.
            if (isCache) {
                CacheServer cacheServer = getCacheServer();
                String proxyUrl = cacheServer.getProxyUrl(mCurrentUrl);
                cacheServer.registerListener(cacheListener, mCurrentUrl);
                if (cacheServer.isCached(mCurrentUrl)) mBufferPercentage = 100;
                mMediaPlayer.setDataSource(proxyUrl);
            } else if (autoPlay) {
                mMediaPlayer.setDataSourceDirect(mCurrentUrl, Boolean.TRUE);
            } else {
                mMediaPlayer.setDataSource(mCurrentUrl);
            }

            mMediaPlayer.prepareAsync(mIsSubTitle);

            // Set only after prepareAsync returns; any exception along the way, including one from
            // the cache server, marks ERROR instead.
            mCurrentState = STATE_PREPARING;
            setPlayState(mCurrentState);
            setPlayerState(isFullScreen() ? 11 : 10);
        } catch (Exception e) {
            mCurrentState = STATE_ERROR;
            setPlayState(mCurrentState);
            e.printStackTrace();
        }
    }

    public void setVideoListener(MediaEngineInterface mediaEngineInterface) {
        this.mListener = mediaEngineInterface;
    }

    @Override
    public int getDuration() {
        // Reads 0 until the engine is prepared, and again after release.
        if (isInPlaybackState()) {
            return (int) mMediaPlayer.getDuration();
        } else {
            return 0;
        }
    }

    @Override
    public int getCurrentPosition() {
        // Each successful read also updates mCurrentPosition, which onError and onPrepared use as
        // the resume point; outside playback states it returns 0 and leaves the cached value
        // alone.
        if (isInPlaybackState()) {
            mCurrentPosition = (int) mMediaPlayer.getPosition();
            return mCurrentPosition;
        }
        return 0;
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public void pause() {
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = STATE_PAUSED;
            setPlayState(mCurrentState);
            setKeepScreenOn(false);
            // Focus is kept during a transient loss, so the gain that follows reaches
            // onAudioFocusChange and can resume; in other cases it is given up.
            if (mAudioFocusHelper.focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && mAudioFocusHelper.focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mAudioFocusHelper.abandonFocus();
            }
        }
    }


    @Override
    public void playList(ArrayList<String> listUrl) {

    }

    @Override
    public int getBufferPercentage() {
        // Once the engine is released this reports 0, whatever percentage was last cached.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }

    @Override
    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(msec);
            // Compares mCurrentPosition, the value cached by the last getCurrentPosition or
            // onError, with half the duration. Example: a cached 3000000 against a duration of
            // 5400000 ms sets isSkipMiddleAd, since 3000000 ≥ 2700000. mVideoController must be
            // set whenever this check passes.
            if (mCurrentPosition >= mMediaPlayer.getDuration() / 2) {
                mVideoController.isSkipMiddleAd = true;
                Logger.logError(">>>", "seek to skip ad");
            }
        }
    }

    /**
     * Restarts a paused engine, but never from COMPLETED and never before preparation finishes.
     */
    public void resume() {
        if (isInPlaybackState()) {
            if (!mMediaPlayer.isPlaying() && mCurrentState != STATE_COMPLETED) {
                mMediaPlayer.start();
                mCurrentState = STATE_PLAYING;

                setPlayState(mCurrentState);

                mAudioFocusHelper.requestFocus();
                setKeepScreenOn(true);
            }
        }
    }

    /**
     * stopPlayback stops and releases the engine on the calling thread and clears mMediaPlayer.
     * release then skips its engine branch and only resets orientation sensing, the cache
     * listener, the lock and the saved position.
     */
    @Override
    public void stopPlayer() {
        this.stopPlayback();
        this.release();
    }

    public void release() {
        if (mMediaPlayer != null) {
            // The field is cleared before the thread starts, so later calls see no engine and
            // initPlayer builds a new one while the old one is reset and released off the calling
            // thread.
            final MediaPlayerBase player = mMediaPlayer;
            mMediaPlayer = null;
            new Thread(() -> {
                player.reset();
                player.release();
            }).start();

            mCurrentState = STATE_IDLE;

            setPlayState(mCurrentState);
            mAudioFocusHelper.abandonFocus();
            setKeepScreenOn(false);
        }

        // These resets run even with no engine; clearing mCurrentPosition means the next prepare
        // starts from 0 or the intro end.
        orientationEventListener.disable();
        if (isCache) {
            getCacheServer().unregisterListener(cacheListener);
        }

        isLockFullScreen = false;
        mCurrentPosition = 0;
        if (mVideoController != null) {
            mVideoController.hintProgress();
        }
    }

    /**
     * Unlike release, it stops and releases on the calling thread and keeps orientation sensing,
     * the cache listener, the lock and the position.
     */
    public void stopPlayback() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = STATE_IDLE;
            setPlayState(mCurrentState);
            mAudioFocusHelper.abandonFocus();
            setKeepScreenOn(false);
        }
    }

    @Override
    public void setMute() {
        // Toggles between full volume and silence; an engine must exist.
        if (mIsMute) {
            mMediaPlayer.setVolume(1, 1);
            mIsMute = false;
        } else {
            mMediaPlayer.setVolume(0, 0);
            mIsMute = true;
        }
    }

    @Override
    public String getPlayCount() {
        return mPlaycount;
    }

    @Override
    public String getPlayTime() {
        return mVideoTime;
    }

    @Override
    public String getTitle() {
        return mCurrentTitle;
    }

    /**
     * Tracks audio focus for the view. focusState holds the last known focus, resumeOnFocusGain
     * marks a denied request, and pausedByFocus marks playback paused by a loss; either flag makes
     * the next gain restart playback.
     */
    private class AudioFocusHelper implements AudioManager.OnAudioFocusChangeListener {
        boolean resumeOnFocusGain = false;

        boolean pausedByFocus = false;

        int focusState = AudioManager.AUDIOFOCUS_NONE;

        boolean abandonFocus() {
            // Clears resumeOnFocusGain and focusState but leaves pausedByFocus as it is.
            if (mAudioManager == null) return false;
            resumeOnFocusGain = false;
            focusState = AudioManager.AUDIOFOCUS_NONE;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
        }

        boolean requestFocus() {
            // When focus is already held, no second request is sent to AudioManager.
            if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
                return true;
            }

            if (mAudioManager == null) return false;

            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.requestAudioFocus(
                    this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)) {
                focusState = AudioManager.AUDIOFOCUS_GAIN;
                return true;
            }
            // A denied request is remembered so that a later gain starts playback.
            resumeOnFocusGain = true;
            return false;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Repeated reports of the same change are ignored.
            if (focusState == focusChange) {
                return;
            }

            // Stored before pause is called, so pause sees a transient loss and keeps focus
            // instead of abandoning it.
            focusState = focusChange;

            switch (focusState) {
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (!isPlaying()) return;
                    pausedByFocus = true;
                    pause();
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                    // On a permanent loss, pause abandons focus, which resets focusState to NONE
                    // but leaves pausedByFocus set.
                    if (isPlaying()) {
                        pausedByFocus = true;
                        pause();
                    }
                    break;
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // A gain resumes playback only if a request was denied or a loss paused
                    // playback; start(false, false) then goes through updatePlayer, which starts
                    // the engine when it is in a playback state.
                    if (!(resumeOnFocusGain || pausedByFocus)) return;
                    start(false, false);
                    resumeOnFocusGain = false;
                    pausedByFocus = false;

                    break;
            }
        }
    }

}
