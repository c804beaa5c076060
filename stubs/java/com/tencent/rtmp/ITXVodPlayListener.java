package com.tencent.rtmp;

import android.os.Bundle;

/**
 * Stand-in for the Tencent VOD player's listener (LiteAVSDK_Player, a native player not served by
 * any registry).
 */
public interface ITXVodPlayListener {
    void onPlayEvent(TXVodPlayer player, int event, Bundle param);

    void onNetStatus(TXVodPlayer player, Bundle status);
}
