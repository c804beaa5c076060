/*
 * Lazily creates one process-wide CacheServer capped at 1024×1024×1024. Later calls return it and
 * ignore their context.
 */
package com.ralvivo.pad.android.player;

import android.content.Context;

import cache.CacheServer;

public class VideoCacheHolder {
    private static CacheServer cache;

    public static CacheServer getCache(Context context) {
        return cache == null ? cache = createCache(context) : cache;
    }

    private static CacheServer createCache(Context context) {
        return new CacheServer.Builder(context)
                .setMaxCacheSize(1024L * 1024L * 1024L)
                .build();
    }
}
