package videocache;

import java.io.File;

/**
 * Stand-in for the video cache's progress listener (AndroidVideoCache, renamed here; not served by
 * any registry).
 */
public interface CacheListener {
    void onCacheAvailable(File cacheFile, String url, int percentsAvailable);
}
