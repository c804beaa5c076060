package com.tencent.rtmp;

/**
 * Stand-in for the Tencent VOD player's configuration (LiteAVSDK_Player, not served by any
 * registry); the defaults are all the app uses.
 */
public class TXVodPlayConfig {
}
