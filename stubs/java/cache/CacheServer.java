package cache;

import android.content.Context;

/**
 * Stand-in for the second video cache's proxy (a renamed video cache library, not served by any
 * registry). Like videocache.CacheServer, which it extends, it passes streams through uncached.
 */
public class CacheServer extends videocache.CacheServer {
    public void registerListener(CacheListener listener, String url) {
    }

    public void unregisterListener(CacheListener listener) {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Nothing is cached, so there is no size to keep under. */
        public Builder setMaxCacheSize(long bytes) {
            return this;
        }

        public CacheServer build() {
            return new CacheServer();
        }
    }
}
