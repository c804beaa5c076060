/*
 * getInstance makes one set of components from the application context and keeps it until that
 * context object changes. The HTTP data source factory is built at once. The database provider,
 * cache, download manager and tracker are built lazily in dependency order on first use: the cache
 * needs the provider, the manager needs both, and the tracker needs the manager. Playback reads
 * through getDataSourceFactory over the same cache the manager downloads into. That factory sets
 * no cache write sink, so streamed media is not added to the cache.
 */
package app.download

import android.content.Context
import androidx.core.util.Supplier
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.database.ExoDatabaseProvider
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource
import com.google.android.exoplayer2.upstream.HttpDataSource
import com.google.android.exoplayer2.upstream.cache.CacheDataSource
import com.google.android.exoplayer2.upstream.cache.NoOpCacheEvictor
import com.google.android.exoplayer2.upstream.cache.SimpleCache
import com.google.android.exoplayer2.util.Util
import com.ralvivo.pad.android.MainApplication
import com.ralvivo.pad.android.R
import java.io.File
import java.util.concurrent.Executors

/**
 * The application's download engine: one DownloadManager over a download cache in the app's files
 * directory, its DownloadTracker, and the data source factories that fetch media and read the
 * downloaded copies back for offline playback.
 */
class AppComponents private constructor(private val context: Context) {

    /**
     * The user agent is built from the app_name string.
     */
    private val httpDataSourceFactory: HttpDataSource.Factory =
        DefaultHttpDataSource.Factory().setUserAgent(Util.getUserAgent(context, context.getString(R.string.app_name)))
    private val databaseProvider by lazy { ExoDatabaseProvider(context) }
    /**
     * NoOpCacheEvictor never removes content to free space, so downloads stay until deleted.
     * ExoPlayer allows only one SimpleCache per folder in a process.
     */
    private val cache by lazy { SimpleCache(File(context.filesDir, "downloads"), NoOpCacheEvictor(), databaseProvider) }
    private val manager by lazy {
        // Downloads run on a pool of six threads.
        DownloadManager(context, databaseProvider, cache, httpDataSourceFactory, Executors.newFixedThreadPool(6))
    }
    private val tracker by lazy { DownloadTracker(context, httpDataSourceFactory, manager) }

    fun getHttpDataSourceFactory(): HttpDataSource.Factory = httpDataSourceFactory

    /** Reads downloaded media from the cache and fetches anything else over the network. */
    fun getDataSourceFactory(): DataSource.Factory = CacheDataSource.Factory()
        .setCache(cache)
        .setUpstreamDataSourceFactory(DefaultDataSourceFactory(context, httpDataSourceFactory))
        .setCacheWriteDataSinkFactory(null)

    /**
     * Never null as built here; reading it creates the provider, cache and manager on first use.
     */
    fun getDownloadManager(): DownloadManager? = manager

    fun getDownloadTracker(): DownloadTracker? = tracker

    /**
     * true tries extension renderers before the built-in ones; false keeps them as a fallback.
     */
    fun buildRenderersFactory(preferExtensionRenderer: Boolean): RenderersFactory? =
        DefaultRenderersFactory(context).setExtensionRendererMode(
            if (preferExtensionRenderer) DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER
            else DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON
        )

    companion object {
        private var components: AppComponents? = null

        /** The components of the running application, made on first use. */
        @JvmStatic
        @Synchronized
        fun getInstance(): AppComponents {
            val app = MainApplication.appContext.applicationContext
            // The check is by identity: a different application context object gets new
            // components.
            return components?.takeIf { it.context === app } ?: AppComponents(app).also { components = it }
        }

        // Each get calls getInstance, so it follows the current instance.
        @JvmField
        val instance: Supplier<AppComponents> = Supplier { getInstance() }
    }
}
