/*
 * Callback interface with one hook that fires when a heartbeat fails.
 */
package com.ralvivo.pad.android.player.listener;

/**
 * 心跳失败回调
 */

public interface HeartListener {
    void onHeartFail();
}
