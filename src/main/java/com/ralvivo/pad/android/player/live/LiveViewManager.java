package com.ralvivo.pad.android.player.live;

/**
 * The live player now in use, one at a time: a player that starts registers itself after the one
 * before is released, and the home screen's back key asks it whether it is in full screen.
 */
public class LiveViewManager {
    private static final LiveViewManager INSTANCE = new LiveViewManager();
    private LiveDetailVideoView current;

    public static LiveViewManager instance() {
        return INSTANCE;
    }

    public LiveDetailVideoView getCurrentVideoPlayer() {
        return current;
    }

    public void setCurrentVideoPlayer(LiveDetailVideoView player) {
        current = player;
    }

    public void releaseVideoPlayer() {
        if (current != null) {
            current.release();
            current = null;
        }
    }
}
