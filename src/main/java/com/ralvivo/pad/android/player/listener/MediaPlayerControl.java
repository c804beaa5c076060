package com.ralvivo.pad.android.player.listener;

import java.util.ArrayList;

/**
 * 播放器控制接口
 */

public interface MediaPlayerControl {

    /**
     * Start playing video.
     */
    void start(boolean isResume);

    /**
     * Start playing video; on VOD the second flag plays the URL directly (a downloaded file).
     */
    void start(boolean resume , boolean confirm);

    /**
     * Pause playing video.
     */
    void pause();

    /**
     * Stops playing video.
     */
    void stopPlayer();

    /**
     * Get video duration.
     */
    int getDuration();

    /**
     * Get current position.
     */
    int getCurrentPosition();

    /**
     * Get the buffered percentage of the video when playing network video
     */
    int getBufferPercentage();

    /**
     * Seek to the specified position.
     *
     * @param position
     */
    void seekTo(int position);

    /**
     * Check if the player is playing video.
     */
    boolean isPlaying();

    boolean isLive();

    boolean isPlayList();

    /**
     * Counterpart of isPlayList; LiveDetailVideoView always reports false.
     */
    void playList(ArrayList<String> url);

    /**
     * Check if the player is in preview mode.
     */
    boolean isPreView();

    /**
     * Check if the player is fullscreen.
     */
    boolean isFullScreen();

    /**
     * The flag is passed through as the allow-flow value of the mobile-network confirmation,
     * whatever its name says.
     */
    void onNetMobile(boolean viewId);

    boolean isMute();

    String getPlayCount();

    String getPlayTime();

    void setLock(boolean isLock);

    void setMute();

    void setScreenScale(int screenScale);

    void startFullScreen();

    void stopFullScreen();

    void setResolution(String resolution);

    /**
     * 播放字幕
     */
    void playSubtitleVideo(String subtitlePath , String subtitleScheme , int trackIndex);

    void playVolTrack(String audioPath);

    String getTitle();

    String getPlayUrl();

    /**
     * 设置 drm 认证信息
     */
    void setDrmData(String proceedUrl, String code);

    void setDataSource(String playUrl);

    void playAuth();

    /**
     * Same as the two-argument form, plus the encryption type.
     */
    void setDrmData(String recEmmUrl, String encryptionType, String code);

    /**
     * LiveDetailVideoView only stores the value as the position to start from.
     */
    void setProgress(int timeStamp);

    void showDeviceConflict();

    void showAreaNoSupport();

    void showAreaNoSubscribe();

    void showPreBuy();

    void showNeverBuy();

    /**
     * LiveDetailVideoView stops playback and the heartbeat before showing this screen.
     */
    void showHeartView();

    void retryPlay();
}
