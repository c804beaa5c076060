/*
 * Wraps a Tencent TXVodPlayer rendered into a given TXCloudVideoView and reports its playback
 * events to a MediaEngineInterface. The constructor creates the player and registers the listener.
 * play configures the player and starts a stream, and the remaining methods forward pause, resume,
 * stop and position queries. Only the event codes listed in the listener reach the engine, and
 * nothing is sent while engine is null.
 */
package com.ralvivo.pad.android.player;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.ralvivo.pad.android.player.listener.MediaEngineInterface;
import com.ralvivo.pad.android.utils.Logger;
import com.tencent.rtmp.ITXVodPlayListener;
import com.tencent.rtmp.TXVodPlayConfig;
import com.tencent.rtmp.TXVodPlayer;
import com.tencent.rtmp.ui.TXCloudVideoView;

public class TencentVodController {

    private MediaEngineInterface engine;
    private TXVodPlayer player;

    /**
     * Maps SDK event codes to engine callbacks: 2007 sends onBufferingUpdate(0), 2014 sends
     * onBufferingUpdate(1), 2004 sends onPrepared, 2006 sends onCompletion, and the four negative
     * codes send onError. All other codes are ignored.
     */
    private ITXVodPlayListener playListener = new ITXVodPlayListener() {
        public void onPlayEvent(TXVodPlayer player, int event, Bundle bundle) {
            switch (event) {
                case 2007:
                    if (TencentVodController.this.engine == null)
                        return;
                    TencentVodController.this.engine.onBufferingUpdate(0);
                    return;
                case 2014:
                    if (TencentVodController.this.engine == null)
                        return;
                    TencentVodController.this.engine.onBufferingUpdate(1);
                    return;
                case 2004:
                    if (TencentVodController.this.engine == null)
                        return;
                    TencentVodController.this.engine.onPrepared();
                    return;
                case 2006:
                    if (TencentVodController.this.engine == null)
                        return;
                    TencentVodController.this.engine.onCompletion();
                    return;
                case -2301:
                case -2304:
                case -2306:
                case -2307:
                    if (TencentVodController.this.engine == null)
                        return;
                    TencentVodController.this.engine.onError();
                    return;
                default:
                    return;
            }
        }

        public void onNetStatus(TXVodPlayer player, Bundle bundle) {
        }
    };

    public TencentVodController(Activity activity, TXCloudVideoView mPlayerView, MediaEngineInterface engine) {
        this.player = new TXVodPlayer(activity);
        this.player.setPlayerView(mPlayerView);
        this.player.setVodListener(this.playListener);
        this.engine = engine;
    }

    /**
     * Rotates rendering by 270 when true and resets it to 0 when false. play always resets it to
     * 0.
     */
    public void setRotated(boolean isRoated) {
        if (isRoated) {
            this.player.setRenderRotation(270);
        } else {
            this.player.setRenderRotation(0);
        }
    }

    /**
     * Rounds the player's fractional time, so 12.6 gives 13, while getDuration truncates, so 12.6
     * gives 12.
     */
    public int getCurrentPosition() {
        if (this.player == null) {
            return 0;
        } else {
            return Math.round(this.player.getCurrentPlaybackTime());
        }
    }

    public int getDuration() {
        if (this.player == null) {
            return 0;
        }
        return (int) this.player.getDuration();
    }

    public TXVodPlayer getPlayer() {
        return this.player;
    }

    public void pause() {
        if (this.player != null)
            this.player.pause();
    }

    public void stop() {
        this.player.stopPlay(true);
    }

    public void resume() {
        if (this.player != null)
            this.player.resume();
    }

    /**
     * An empty or null url returns before touching the player, so any stream already playing keeps
     * running.
     */
    public void play(String url, boolean useHardware) {
        Logger.logDebug("Robin", "startPlay==>" + url);
        if (TextUtils.isEmpty(url)) {
            return;
        }
        // A fresh default config and the decoder choice are set before startPlay so they apply to
        // this stream; render mode and rotation are applied after startPlay.
        TXVodPlayConfig playConfig = new TXVodPlayConfig();
        this.player.setConfig(playConfig);
        this.player.enableHardwareDecode(useHardware);
        this.player.startPlay(url);
        this.player.setRenderMode(1);
        setRotated(false);
    }

}
