package cache;

import java.io.File;

/**
 * Stand-in for the second video cache's progress listener (a renamed video cache library, not
 * served by any registry).
 */
public interface CacheListener {
    void onProgress(File cacheFile, String url, int percentsAvailable);
}
