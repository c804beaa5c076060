package com.ralvivo.pad.android.player.vod;

import com.ralvivo.pad.android.player.listener.MediaPlayerControl;

/**
 * Keeps the VOD player that plays now, so that starting one stops and releases the one before.
 */
public class VodViewManager {

    private static final VodViewManager INSTANCE = new VodViewManager();

    private MediaPlayerControl mPlayer;

    public static VodViewManager instance() {
        return INSTANCE;
    }

    public void setCurrentVideoPlayer(MediaPlayerControl player) {
        mPlayer = player;
    }

    public void releaseVideoPlayer() {
        if (mPlayer != null) {
            mPlayer.stopPlayer();
            mPlayer = null;
        }
    }
}
