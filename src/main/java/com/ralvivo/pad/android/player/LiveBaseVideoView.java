/*
 * Base frame-layout view for live video that drives one player engine, an Android MediaPlayer
 * wrapper or an ExoPlayer wrapper, chosen by mUseAndroidMediaPlayer. Control runs from start
 * through updatePlayer, startPlay, initPlayer and startPrepare; the engine then calls back
 * onPrepared, onInfo, onCompletion and onError. Each step stores an integer in mCurrentState and
 * reports it through the abstract setPlayState. A device-orientation listener enters or leaves
 * full screen, an inner helper handles audio focus, and an optional cache server proxies the
 * stream URL and reports buffer progress.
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

import com.google.android.exoplayer2.ui.CaptionStyleCompat;
import com.google.android.exoplayer2.ui.SubtitleView;
import app.ui.menu.LiveFragment;
import com.ralvivo.pad.android.MainApplication;
import com.ralvivo.pad.android.player.listener.MediaEngineInterface;
import com.ralvivo.pad.android.player.listener.MediaPlayerControl;
import com.ralvivo.pad.android.player.live.LiveFullController;
import app.playback.ViewUtils;
import com.ralvivo.pad.android.utils.Logger;

import java.io.File;
import java.util.ArrayList;

import videocache.CacheListener;
import videocache.CacheServer;

public abstract class LiveBaseVideoView extends FrameLayout implements MediaPlayerControl, MediaEngineInterface {

    public static final String TAG = LiveBaseVideoView.class.getName();
    protected MediaEngineInterface mListerner;

    protected String mCurrentTitle = "";

    protected String mPlaycount = "";
    protected String mVideoTime = "";


    protected String mAuthUrl = "";
    protected String mCode = "";
    protected String mEncryptionType = "";


    /**
     * Starts at 0, which matches none of PORTRAIT, LANDSCAPE or REVERSE_LANDSCAPE, so the first
     * sensor event in any handled range is not treated as already being in that orientation.
     */
    protected int mCurrentOrientation = 0;

    protected boolean mIsErrorRetry;
    protected boolean mUseAndroidMediaPlayer;
    protected boolean mIsLockFullScreen;


    protected boolean mAutoRotate;


    protected String mCurrentUrl;

    protected boolean mIsCache;

    protected int mVodPreDuration = 0;
    protected boolean mIsMute;

    protected boolean mIsPreView = false;

    protected MediaPlayerBase mMediaPlayer;

    protected AudioManager mAudioManager;
    protected AudioFocusHelper mAudioFocusHelper = new AudioFocusHelper();
    protected LiveFullController mVideoController;

    /**
     * Position saved by getCurrentPosition and by onError; onPrepared seeks back to it when it is
     * above 0, and release resets it to 0.
     */
    protected int mCurrentPosition;

    /**
     * State codes as the methods below set them: -1 error, 0 idle, 1 preparing, 2 prepared, 3
     * playing, 4 paused, 5 completed, 6 buffering started, 7 buffering ended.
     */
    protected int mCurrentState = 0;

    /**
     * Fed by the cache listener when mIsCache is set, otherwise by onBufferingUpdate.
     */
    protected int mBufferPercentage;

    protected boolean mAddToPlayerManager;

    protected boolean mIsSubTitle = false;


    /**
     * 默认竖屏
     */
    protected static final int PORTRAIT = 1;

    /**
     * 横屏
     */
    protected static final int LANDSCAPE = 2;
    /**
     * 反向横屏
     */
    protected static final int REVERSE_LANDSCAPE = 3;

    protected OrientationEventListener orientationEventListener;
    public LiveBaseVideoView(@NonNull Context context) {
        this(context, null);
    }

    public LiveBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LiveBaseVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        // Sensor callbacks only do anything once a controller with a reachable activity exists and
        // the system auto-rotate setting is on.
        orientationEventListener = new OrientationEventListener(getContext()) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (mVideoController == null) return;
                Activity activity = ViewUtils.getActivity(mVideoController.getContext());
                if (activity == null) return;
                //如果关闭了自动旋转，则直接返回
                int selfChange = 1;
                // If the auto-rotate setting cannot be read, selfChange keeps its default of 1 and
                // rotation handling goes on.
                try {
                    selfChange = Settings.System.getInt(getContext().getContentResolver(),
                            Settings.System.ACCELEROMETER_ROTATION);
                } catch (Settings.SettingNotFoundException e) {
                    e.printStackTrace();
                }
                if (selfChange == 0) return;

                Logger.logDebug(TAG,"orientation=>"+orientation);
                // Example: 350 maps to portrait, 270 to landscape and 80 to reverse landscape;
                // 300, 45 or the unknown value -1 fall in no range and change nothing.
                if (orientation >= 340) {
                    //竖屏
                    onOrientationPortrait(activity);
                } else if (orientation >= 260 && orientation <= 280) {
                    onOrientationLandscape(activity);
                } else if (orientation >= 70 && orientation <= 90) {
                    onOrientationReverseLandscape(activity);
                }
            }
        };



        // The audio service is taken from the application context so the focus helper does not
        // hold on to the view's context.
        mAudioManager = (AudioManager) getContext().getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
    }



    /**
     * Ignored while full screen is locked or auto-rotate is off. From landscape or reverse
     * landscape while not full screen, it only records PORTRAIT; while full screen it falls
     * through to the default branch, which records PORTRAIT and leaves full screen, as it also
     * does from the initial 0.
     */
    protected void onOrientationPortrait(Activity activity) {
        if (mIsLockFullScreen) {
            return;
        }
        if (!mAutoRotate) {
            return;
        }
        switch (mCurrentOrientation) {
            case PORTRAIT:
                return;
            case LANDSCAPE:
            case REVERSE_LANDSCAPE:
                if (!isFullScreen()) {
                    mCurrentOrientation = PORTRAIT;
                    return;
                }
            default:
                mCurrentOrientation = PORTRAIT;
                stopFullScreen();
                break;
        }
    }

    /**
     * Already landscape: nothing happens. From portrait while already full screen, only the
     * orientation is recorded. Otherwise it records LANDSCAPE, enters full screen if needed and
     * requests sensor landscape so the screen follows the device between both landscape sides.
     */
    protected void onOrientationLandscape(Activity activity) {
        if (mCurrentOrientation == LANDSCAPE) {
            return;
        } else if (mCurrentOrientation == PORTRAIT) {
            if (isFullScreen()) {
                mCurrentOrientation = LANDSCAPE;
                return;
            }
        }
        mCurrentOrientation = LANDSCAPE;
        if (!isFullScreen()) {
            startFullScreen();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
    }

    /**
     * Mirrors onOrientationLandscape, but fixes the activity to reverse landscape rather than
     * letting the sensor choose.
     */
    protected void onOrientationReverseLandscape(Activity activity) {
        if (mCurrentOrientation == REVERSE_LANDSCAPE) {
            return;
        } else if (mCurrentOrientation == PORTRAIT) {
            if (isFullScreen()) {
                mCurrentOrientation = REVERSE_LANDSCAPE;
                return;
            }
        }
        mCurrentOrientation = REVERSE_LANDSCAPE;
        if (!isFullScreen()) {
            startFullScreen();
        }
        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
    }


    /**
     * 播放状态
     *
     * @param state
     */
    protected abstract void setPlayState(int state);

    protected abstract void setPlayerState(int screenMode);


    /**
     * Builds the engine only when none exists, so repeated starts reuse it until stopPlayback or
     * release clears the field.
     */
    protected void initPlayer() {
        Logger.logDebug(TAG,"initPlayer=>");
        if (mMediaPlayer == null) {
            if (mUseAndroidMediaPlayer) {
                AndroidMediaPlayer player = new AndroidMediaPlayer();
                player.setEngineListener(this);
                mMediaPlayer = player;

            } else {
                ExoMediaPlayer player = new ExoMediaPlayer(getContext());
                player.setListener(this);
                mMediaPlayer = player;

            }
            // Auth URL and code are passed before createPlayer, so both must be set before the
            // first start.
            mMediaPlayer.initDataSource(mAuthUrl, mCode);
            mMediaPlayer.createPlayer();
            initSubtitle();
        }

    }

    /**
     * 开始播放
     */
    protected void startPlay() {
        // The orientation listener is enabled only when auto-rotate is on; release and stopPlayer
        // disable it again.
        if (mAutoRotate) {
            orientationEventListener.enable();
        }
        // A true result from checkNetwork ends the start here, leaving no engine created and the
        // state unchanged.
        if (checkNetwork()) return;
        Logger.logDebug(TAG,"startPlay=>");
        initPlayer();
        startPrepare();
    }

    @Override
    public void start(boolean isSubtitle) {
        Logger.logDebug(TAG,"start == " + isSubtitle);
        mIsSubTitle = isSubtitle;
        // While the live screen is flagged as paused, a start request pauses instead of playing.
        if (LiveFragment.paused){
            pause();
        }else {
            updatePlayer();
        }
    }

    /**
     * 检查网络
     */
    protected abstract boolean checkNetwork();



    protected void startPrepare() {
        // A null or blank URL returns before any state change, so the view stays in its previous
        // state.
        if (mCurrentUrl == null || mCurrentUrl.trim().equals("")) return;

        try {
            String url;
            // In cache mode the engine plays the proxy URL while the listener is registered
            // against the original URL; a fully cached stream reports 100 percent buffered at
            // once.
            if (mIsCache) {
                CacheServer cacheServer = getCacheServer();
                url = cacheServer.getProxyUrl(mCurrentUrl);
                cacheServer.registerCacheListener(cacheListener,mCurrentUrl);
                if (cacheServer.isCached(mCurrentUrl)) {
                    mBufferPercentage = 100;
                }
                mMediaPlayer.setDataSource(url);
            } else {
                mMediaPlayer.setDataSource(mCurrentUrl);
            }

            mMediaPlayer.prepareAsync(mIsSubTitle);
            // State 1 marks preparing; isInPlaybackState stays false until onPrepared moves it to
            // 2.
            mCurrentState = 1;
            setPlayState(mCurrentState);
            // 11：全屏，10：普通
            int playerState = isFullScreen() ? 11 : 10;
            setPlayerState(playerState);

        } catch (Exception e) {
            // Any failure while setting the source or preparing leaves the view in error state -1,
            // which the next start resets to 0 for a full restart.
            mCurrentState = -1;
            setPlayState(mCurrentState);
            e.printStackTrace();
        }
    }

    /**
     * 初始化字幕
     */

    protected SubtitleView mSubtitle;
    /**
     * Creates the subtitle view once on the application context, restyles it, clears cues left
     * from an earlier stream and attaches it to the current engine.
     */
    private void initSubtitle() {
        if (mSubtitle == null) {
            mSubtitle = new SubtitleView(MainApplication.appContext);
            mSubtitle.setFractionalTextSize(0.06f);
            mSubtitle.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
        }
        if (null != mSubtitle) {
            mSubtitle.setFractionalTextSize(0.06f);
            mSubtitle.setStyle(new CaptionStyleCompat(Color.WHITE, Color.TRANSPARENT, Color.TRANSPARENT,
                    CaptionStyleCompat.EDGE_TYPE_NONE, Color.WHITE, null));
            mSubtitle.setCues(null);
        }
        if (null != mMediaPlayer){
            mMediaPlayer.setSubtitleView(mSubtitle);
        }

    }


    /**
     * 更新播放器
     */
    private void updatePlayer() {
        Logger.logDebug(TAG,"updatePlayer=>"+mCurrentState);
        // Turning error into idle makes a start after a failure rebuild the engine and prepare
        // again.
        if (mCurrentState == -1) {
            mCurrentState = 0;
        }

        // Idle starts playback from scratch; any prepared or later state just resumes the existing
        // engine, while preparing (1) only keeps the screen on and requests focus.
        if (mCurrentState == 0) {

            //开始播放
            startPlay();
        } else if (isInPlaybackState()) {
            startInPlaybackState();
        }
        setKeepScreenOn(true);
        mAudioFocusHelper.requestFocus();
    }

    /**
     * In preview mode a true checkNetwork blocks playback; otherwise the engine starts and the
     * state becomes 3.
     */
    protected void startInPlaybackState() {
        if (mIsPreView && checkNetwork()) {
            return;
        }
        mMediaPlayer.start();
        mCurrentState = 3;
        setPlayState(mCurrentState);

    }

    /**
     * 缓冲进度
     */
    private final CacheListener cacheListener = new CacheListener() {
        @Override
        public void onCacheAvailable(File cacheFile, String url, int percentsAvailable) {
            // Progress comes from the proxy's cache, so onBufferingUpdate leaves mBufferPercentage
            // alone while caching is on.
            mBufferPercentage = percentsAvailable;
        }
    };

    @Override
    public void onCompletion() {
        // The outside listener is told before the state is published, and the screen may sleep
        // after completion.
        mCurrentState = 5;
        if (mListerner != null) {
            mListerner.onCompletion();
        }
        setPlayState(mCurrentState);
        setKeepScreenOn(false);
    }

    @Override
    public void onBufferingUpdate(int percent) {
        if (!mIsCache) {
            mBufferPercentage = percent;
        }
    }

    @Override
    public void onPrepared() {
        mCurrentState = 2;
        if (mListerner != null) {
            mListerner.onPrepared();
        }
        setPlayState(mCurrentState);
        // Seeks back to a position saved by onError before starting, so a retried stream resumes
        // near where it failed.
        if (mCurrentPosition > 0) {
            seekTo(mCurrentPosition);
        }
        start(false, false);
    }

    @Override
    public void onInfo(int what, int extra) {
        if (mListerner != null) {
            mListerner.onInfo(what, extra);
        }
        switch (what) {
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                mCurrentState = 6;
                setPlayState(mCurrentState);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                mCurrentState = 7;
                setPlayState(mCurrentState);
                break;
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                // First-frame rendering while the window is hidden pauses at once, so playback
                // does not run in the background.
                if (this.getWindowVisibility() != View.VISIBLE) {
                    // 窗口不可见时暂停播放
                    this.pause();
                }
                break;
        }
    }

    @Override
    public void onError() {
        // Errors are ignored unless retry is enabled. The position is read before the state turns
        // -1, because getCurrentPosition returns 0 once the state is outside playback.
        if (!mIsErrorRetry) return;
        mCurrentPosition = getCurrentPosition();
        mCurrentState = -1;
        if (mListerner != null) {
            mListerner.onError();

        }
        setPlayState(mCurrentState);
    }

    @Override
    public void playList(ArrayList<String> urlList) {
    }

    /**
     * 获取当前播放器状态
     */
    @Override
    public boolean isPlaying() {
        if (mMediaPlayer!=null){
            Log.d(TAG, "isPlaying: >>>>>>"+mMediaPlayer.isPlaying());
        }
        // False whenever no engine exists, for example after stopPlayback or release.
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    /**
     * 播放暂停
     */
    @Override
    public void pause() {
        // Only a playing engine in a playback state is paused; other calls do nothing.
        if (isInPlaybackState() && mMediaPlayer.isPlaying()) {
            mMediaPlayer.pause();
            mCurrentState = 4;
            setPlayState(mCurrentState);
            setKeepScreenOn(false);
            // Focus is kept after a transient loss so the helper can restart playback when focus
            // returns; any other pause gives focus up.
            if (mAudioFocusHelper.focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT
                    && mAudioFocusHelper.focusState != AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                mAudioFocusHelper.abandonFocus();
            }
        }

    }

    /**
     * 播放继续
     */

    public void resume() {
        // Completed playback (5) is not restarted here; that goes through start instead.
        if (isInPlaybackState() && !mMediaPlayer.isPlaying() && !(mCurrentState == 5)) {
            mMediaPlayer.start();
            mCurrentState = 3;
            setPlayState(mCurrentState);
            mAudioFocusHelper.requestFocus();
            setKeepScreenOn(true);
        }
    }


    /**
     * 停止播放
     */
    public void stopPlayback() {
        // Stops and releases the engine on the calling thread and returns to idle; does nothing
        // without an engine.
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
            mCurrentState = 0;
            setPlayState(mCurrentState);
            mAudioFocusHelper.abandonFocus();
            setKeepScreenOn(false);
        }


    }

    /**
     * 释放播放器
     */
    public void release() {
        Logger.logDebug(TAG,"release=>");
        // Only runs when not idle. The field is cleared first and reset plus release run on a new
        // thread, so this thread does not wait and later calls see no engine.
        if (mCurrentState != 0) {
            if (mMediaPlayer != null) {
                final MediaPlayerBase player = mMediaPlayer;
                mMediaPlayer = null;
                new Thread(() -> {
                    player.reset();
                    player.release();
                }).start();
                mCurrentState = 0;
                setPlayState(mCurrentState);
                mAudioFocusHelper.abandonFocus();
                setKeepScreenOn(false);
            }
            orientationEventListener.disable();

            if (mIsCache) {
                getCacheServer().unregisterCacheListener(cacheListener);
            }
            mIsLockFullScreen=false;
            mCurrentPosition = 0;
            if (mVideoController != null) {
                mVideoController.hintProgress();
            }
        }


    }

    private CacheServer getCacheServer() {
        return VideoCacheHolder.getCache(getContext().getApplicationContext());
    }

    @Override
    public void stopPlayer() {
        if (mVideoController!=null){
            mVideoController.showErrorRetry(false);
        }
        stopPlayback();
        release();
        // release skips everything at state 0, which stopPlayback leaves, so the listeners go here.
        orientationEventListener.disable();
        if (mIsCache) {
            getCacheServer().unregisterCacheListener(cacheListener);
        }
    }

    @Override
    public void retryPlay() {
        // Tears everything down, then starts again from the idle state.
        stopPlayer();
        start(false, false);
    }

    @Override
    public int getDuration() {
        int duration = 0;
        // Reports 0 until the engine is prepared or while in error.
        if (isInPlaybackState()) {
            duration = (int) mMediaPlayer.getDuration();
        }
        return duration;
    }

    @Override
    public int getCurrentPosition() {
        // Each read in a playback state also refreshes the saved position; otherwise it returns 0
        // and keeps the saved value.
        if (isInPlaybackState()) {
            mCurrentPosition = (int) mMediaPlayer.getPosition();
            return mCurrentPosition;
        }
        return 0;
    }

    @Override
    public void seekTo(int pos) {
        // Seeks during preparing, idle or error are dropped.
        if (isInPlaybackState()) {
            mMediaPlayer.seekTo(pos);
        }
    }





    @Override
    public void showNeverBuy() {

    }

    @Override
    public int getBufferPercentage() {
        // Reports 0 once the engine is gone, even if a cached percentage remains.
        return mMediaPlayer != null ? mBufferPercentage : 0;
    }


    @Override
    public boolean isFullScreen() {
        // Returns false in this class, so the orientation handlers always see normal mode here.
        return false;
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
    public boolean isMute() {
        return mIsMute;
    }

    @Override
    public void setLock(boolean lock) {
        mIsLockFullScreen = lock;
    }

    @Override
    public void setMute() {
        // Toggles between full volume and silence; an engine must exist when this is called.
        if (mIsMute) {
            mMediaPlayer.setVolume(1, 1);
            mIsMute = false;
        } else {
            mMediaPlayer.setVolume(0, 0);
            mIsMute = true;
        }
    }





    @Override
    public String getTitle() {
        return mCurrentTitle;
    }

    protected boolean isInPlaybackState() {
        // Example: state 1 (preparing) or -1 (error) gives false; 2 through 7 give true when an
        // engine exists.
        return (mMediaPlayer != null &&
                mCurrentState != -1 &&
                mCurrentState != 0 &&
                mCurrentState != 1);
    }


    /**
     * Tracks focus state and restarts playback after focus returns if a request was denied or
     * playback was paused by a loss.
     */
    private class AudioFocusHelper
            implements AudioManager.OnAudioFocusChangeListener {

        boolean focusRequestDenied = false;
        //由于失去焦点引起的暂停
        boolean pausedByFocusLoss = false;
        //当前的AudioFocus状态
        int focusState = AudioManager.AUDIOFOCUS_NONE;

        boolean abandonFocus() {
            if (mAudioManager == null) {
                return false;
            }
            focusRequestDenied = false;
            focusState = AudioManager.AUDIOFOCUS_NONE;
            return AudioManager.AUDIOFOCUS_REQUEST_GRANTED == mAudioManager.abandonAudioFocus(this);
        }

        /**
         * Call when you wish to play some audio. Will request audio focus if
         * necessary.
         */
        boolean requestFocus() {
            // Already holding full focus returns true without asking the system again.
            if (focusState == AudioManager.AUDIOFOCUS_GAIN) {
                //已经获取焦点，直接返回true
                return true;
            }
            if (mAudioManager == null) {
                return false;
            }
            int status = mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            if (AudioManager.AUDIOFOCUS_REQUEST_GRANTED == status) {
                focusState = AudioManager.AUDIOFOCUS_GAIN;
                return true;
            }
            // A denied request is remembered so a later focus gain can start playback.
            focusRequestDenied = true;
            return false;
        }

        @Override
        public void onAudioFocusChange(int focusChange) {
            //do nothing when focus state has no change
            if (focusState == focusChange) {
                return;
            }
            focusState = focusChange;
            switch (focusChange) {
                case AudioManager.AUDIOFOCUS_GAIN:
                case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
                    // Restarts only when this helper caused or saw the stop, then clears both
                    // flags so a later gain does nothing.
                    if (focusRequestDenied || pausedByFocusLoss) {
                        start(false, false);
                        focusRequestDenied = false;
                        pausedByFocusLoss = false;
                    }
                    break;
                case AudioManager.AUDIOFOCUS_LOSS:
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A loss while not playing is ignored and leaves pausedByFocusLoss unset, so
                    // regaining focus will not start playback.
                    if (!isPlaying()) return;
                    pausedByFocusLoss = true;
                    pause();
                    break;
                // Ducking is treated like a transient loss: playback pauses rather than lowering
                // the volume.
                case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                    if (!isPlaying()) return;
                    pausedByFocusLoss = true;
                    pause();
                    break;
            }
        }
    }


}
