package videocache;

/**
 * Stand-in for the video cache's local proxy (AndroidVideoCache, renamed here; not served by any
 * registry). It passes streams through: the proxy URL is the original one and nothing is cached,
 * so listeners are never told of cached data.
 */
public class CacheServer {
    public String getProxyUrl(String url) {
        return url;
    }

    public boolean isCached(String url) {
        return false;
    }

    public void registerCacheListener(CacheListener listener, String url) {
    }

    public void unregisterCacheListener(CacheListener listener) {
    }
}
