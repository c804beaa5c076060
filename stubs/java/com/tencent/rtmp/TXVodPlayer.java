package com.tencent.rtmp;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.tencent.rtmp.ui.TXCloudVideoView;

/**
 * Stand-in for the Tencent VOD player (LiteAVSDK_Player), a native renderer that no registry
 * serves. It decodes nothing: startPlay reports the begin event (2004) to the listener on the main
 * thread, the play time runs on the clock while not paused, and the duration stays unknown (0).
 */
public class TXVodPlayer {
    private static final int PLAY_EVT_PLAY_BEGIN = 2004;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ITXVodPlayListener listener;
    private boolean playing;
    private long startedAt;
    private long playedMs;

    public TXVodPlayer(Context context) {
    }

    public void setPlayerView(TXCloudVideoView view) {
    }

    public void setVodListener(ITXVodPlayListener listener) {
        this.listener = listener;
    }

    public void setConfig(TXVodPlayConfig config) {
    }

    public void setRenderRotation(int rotation) {
    }

    public void setRenderMode(int mode) {
    }

    public void enableHardwareDecode(boolean enable) {
    }

    public int startPlay(String url) {
        playedMs = 0;
        startedAt = SystemClock.elapsedRealtime();
        playing = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playing && listener != null) {
                    listener.onPlayEvent(TXVodPlayer.this, PLAY_EVT_PLAY_BEGIN, new Bundle());
                }
            }
        });
        return 0;
    }

    public void pause() {
        if (playing) {
            playedMs += SystemClock.elapsedRealtime() - startedAt;
            playing = false;
        }
    }

    public void resume() {
        if (!playing) {
            startedAt = SystemClock.elapsedRealtime();
            playing = true;
        }
    }

    public int stopPlay(boolean clearLastFrame) {
        pause();
        playedMs = 0;
        return 0;
    }

    public boolean isPlaying() {
        return playing;
    }

    /** Seconds played. */
    public float getCurrentPlaybackTime() {
        long ms = playedMs + (playing ? SystemClock.elapsedRealtime() - startedAt : 0);
        return ms / 1000f;
    }

    /** Seconds; 0 because nothing is decoded. */
    public float getDuration() {
        return 0;
    }
}
