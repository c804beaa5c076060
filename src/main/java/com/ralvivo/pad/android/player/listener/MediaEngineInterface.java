/*
 * Callbacks that a player engine uses to tell its host view about preparation, completion,
 * buffering, info codes, errors, video size changes and onMiddle.
 */
package com.ralvivo.pad.android.player.listener;

/**
 * 播放器内核事件回调接口
 */

public interface MediaEngineInterface {

    /**
     * 准备就绪，准备播放
     */
    void onPrepared();

    /**
     * 播放器播放完成
     */
    void onCompletion();

    /**
     * 缓冲进度
     * @param percent
     */
    void onBufferingUpdate(int percent);

    void onInfo(int what, int extra);

    /**
     * 播放错误
     */
    void onError();

    /**
     * 视频尺寸改变
     */
    void onVideoSizeChanged(int width, int height);

    void onMiddle();

}
