/*
 * Keeps an in-memory map from content URI to ExoPlayer Download. The map is filled from the
 * manager's DownloadIndex at construction and kept current by a DownloadManager listener that also
 * notifies registered Listeners. startDownload creates a DownloadHelper for the content type, and
 * a DownloadHelperCallback prepares it and sends the resulting request to ExoDownloadService.
 * Removing, stopping and resuming are sent to the same service as intents and reach the map only
 * through the manager callbacks. getDownloads hands out the live map, so callers see later
 * changes.
 */
package app.download

import android.content.Context
import android.content.DialogInterface
import android.net.Uri
import android.widget.Toast
import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.RenderersFactory
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadHelper
import com.google.android.exoplayer2.offline.DownloadIndex
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadRequest
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.Requirements
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.upstream.DataSource
import com.google.android.exoplayer2.util.Log
import com.google.android.exoplayer2.util.Util
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.download.ExoDownloadService
import com.ralvivo.pad.android.utils.Logger
import java.io.IOException
import java.util.concurrent.CopyOnWriteArraySet

/** Tracks media that has been downloaded.  */
class DownloadTracker(
    context: Context,
    dataSourceFactory: DataSource.Factory,
    downloadManager: DownloadManager?
) {
    /** Listens for changes in the tracked downloads.  */
    interface Listener {
        /** Called when the tracked downloads changed.  */
        fun onDownloadUpdated(download: Download?)
        /**
         * Forwarded from the manager's onIdle to every registered listener.
         */
        fun onIdle(downloadManager: DownloadManager?)
    }

    /**
     * The application context is kept, so a passed Activity is not retained.
     */
    private val context: Context
    private val dataSourceFactory: DataSource.Factory
    /**
     * A copy-on-write set lets callbacks iterate while listeners are added or removed; adding the
     * same listener twice has no effect.
     */
    private val listeners: CopyOnWriteArraySet<Listener>
    /**
     * Keyed by request URI; putting an existing key replaces the value but keeps its insertion
     * position.
     */
    private val downloadMap: LinkedHashMap<Uri, Download>
    /**
     * Null when no manager was given, in which case loadDownloads loads nothing.
     */
    private var downloadIndex: DownloadIndex?
    private var trackSelectorParameters: DefaultTrackSelector.Parameters
    /**
     * Set to 2 in init and passed to the manager there.
     */
    private var maxParallelDownloads: Int

    private fun createDownloadHelper(
        uri: Uri?,
        extension: String?,
        renderersFactory: RenderersFactory,
        context: Context
    ): DownloadHelper {
        // The content type is inferred from the URI and the extension hint; any type other than
        // the four handled throws IllegalStateException.
        return when (val type: Int = Util.inferContentType(uri!!, extension)) {
            C.TYPE_DASH -> {
                AppComponents.getInstance()
                val trackSelectionFactory = AdaptiveTrackSelection.Factory()
                DefaultTrackSelector(context, trackSelectionFactory).parameters
                // DASH and HLS use the stored trackSelectorParameters and no DRM session manager.
                DownloadHelper.forDash(
                    uri!!,
                    dataSourceFactory,
                    renderersFactory,  /* drmSessionManager= */
                    null,
                    trackSelectorParameters
                )
            }
            // SmoothStreaming uses the helper's default track selection.
            C.TYPE_SS -> DownloadHelper.forSmoothStreaming(
                context,
                uri!!,
                dataSourceFactory,
                renderersFactory
            )
            C.TYPE_HLS -> DownloadHelper.forHls(
                uri!!,
                dataSourceFactory,
                renderersFactory,  /* drmSessionManager= */
                null,
                trackSelectorParameters
            )
            // Progressive content needs no renderers factory.
            C.TYPE_OTHER -> DownloadHelper.forProgressive(context, uri!!)
            else -> throw IllegalStateException("Unsupported type: $type")
        }
    }

    private fun loadDownloads() {
        try {
            // use closes the cursor even if reading fails; a later row with the same URI
            // overwrites an earlier one.
            downloadIndex?.getDownloads()?.use { loadedDownloads ->
                while (loadedDownloads.moveToNext()) {
                    val download: Download = loadedDownloads.getDownload()
                    downloadMap[download.request.uri] = download
                }
            }
        } catch (e: IOException) {
            // On a query failure the map keeps whatever was loaded before the error.
            Log.w(TAG, "Failed to query downloads", e)
        }
    }

    // Internal classes.
    private inner class DownloadManagerListener : DownloadManager.Listener {
        /**
         * Nothing to do: the index was already read in init.
         */
        override fun onInitialized(downloadManager: DownloadManager) {}
        override fun onDownloadChanged(
            downloadManager: DownloadManager,
            download: Download,
            finalException: Exception?
        ) {
            // Every state change replaces the entry for that URI, then fans out to all listeners.
            downloadMap[download.request.uri] = download
            for (listener: Listener? in listeners!!) {
                listener!!.onDownloadUpdated(download)
            }
        }

        override fun onDownloadRemoved(
            downloadManager: DownloadManager,
            download: Download
        ) {
            // Removals also arrive as onDownloadUpdated, so a listener tells them apart only by
            // the URI's absence from the map.
            downloadMap.remove(download.request.uri)
            for (listener: Listener? in listeners!!) {
                listener!!.onDownloadUpdated(download)
            }
        }

        override fun onRequirementsStateChanged(
            downloadManager: DownloadManager,
            requirements: Requirements,
            notMetRequirements: Int
        ) {
        }

        override fun onWaitingForRequirementsChanged(
            downloadManager: DownloadManager,
            waitingForRequirements: Boolean
        ) {
        }

        /**
         * Forwarded to each listener with the same manager.
         */
        override fun onIdle(downloadManager: DownloadManager) {
            for (listener: Listener? in listeners!!) {
                listener!!.onIdle(downloadManager)
            }
        }

        override fun onDownloadsPausedChanged(
            downloadManager: DownloadManager,
            downloadsPaused: Boolean
        ) {
        }
    }

    /**
     * Preparation begins in init, so constructing the callback is enough to start a download.
     */
    private inner class DownloadHelperCallback constructor(
        downloadHelper: DownloadHelper,
        name: String?
    ) : DownloadHelper.Callback, DialogInterface.OnClickListener,
        DialogInterface.OnDismissListener {
        /**
         * Must be released once the request has been built or preparation has failed.
         */
        private val downloadHelper: DownloadHelper
        private val name: String?

        init {
            this.downloadHelper = downloadHelper
            this.name = name
            downloadHelper.prepare(this)
        }

        override fun onPrepared(helper: DownloadHelper) {
            // Both branches end the same way and download with the helper's current track
            // selection.
            if (helper.getPeriodCount() == 0) {
                Logger.logDebug(TAG, "No periods found. Downloading entire stream.")
            } else {
                downloadHelper.getMappedTrackInfo(0)
                Log.d(TAG, "No dialog content. Downloading entire stream.")
            }
            // The request is built before release because getDownloadRequest needs the prepared
            // helper.
            startDownload()
            downloadHelper.release()
        }

        override fun onPrepareError(helper: DownloadHelper, e: IOException) {
            // Uses the tracker's application context.
            Toast.makeText(context, R.string.download_start_error, Toast.LENGTH_LONG)
                .show()
            Log.d(
                TAG,
                if (e is DownloadHelper.LiveContentUnsupportedException) "Downloading live content unsupported" else "Failed to start download",
                e
            )
            // Released on error too, since onPrepared will not run.
            downloadHelper.release()
        }

        // OnClickListener
        override fun onClick(dialog: DialogInterface?, which: Int) {
            // If no stream keys are selected, nothing is sent to the service.
            val downloadRequest: DownloadRequest = buildDownloadRequest()
            if (downloadRequest.streamKeys.isEmpty()) {
                // No tracks selected, nothing to download.
                return
            }
            startDownload(downloadRequest)
        }

        // OnDismissListener
        override fun onDismiss(dialogInterface: DialogInterface?) {
            // Dismissing the dialog releases the helper.
            downloadHelper.release()
        }

        /**
         * Sent with foreground false, unlike the other service commands in this class.
         */
        private fun startDownload(downloadRequest: DownloadRequest = buildDownloadRequest()) {
            DownloadService.sendAddDownload(
                context, ExoDownloadService::class.java, downloadRequest,
                /* foreground= */
                false
            )
        }

        private fun buildDownloadRequest(): DownloadRequest {
            // The title becomes the request's UTF-8 custom data. A null title gives no custom data.
            return downloadHelper.getDownloadRequest(name?.let { Util.getUtf8Bytes(it) })
        }
    }

    companion object {
        private const val TAG = "DownloadTracker"
    }

    init {
        // Every later service intent and Toast uses this application context.
        this.context = context.applicationContext
        this.dataSourceFactory = dataSourceFactory
        listeners = CopyOnWriteArraySet()
        downloadMap = LinkedHashMap()
        maxParallelDownloads = 2
        // Read before the listener is attached, and loadDownloads runs afterwards, so both paths
        // write the same map.
        downloadIndex = downloadManager?.getDownloadIndex()
        trackSelectorParameters = DownloadHelper.getDefaultTrackSelectorParameters(context)
        downloadManager?.addListener(DownloadManagerListener())
        // Caps concurrent downloads at maxParallelDownloads, which is 2.
        downloadManager?.setMaxParallelDownloads(maxParallelDownloads)
        // Runs last so the map reflects the index once construction finishes.
        loadDownloads()
    }

    fun addListener(listener: Listener) {
        listeners.add(listener)
    }

    fun removeListener(listener: Listener) {
        listeners.remove(listener)
    }

    /**
     * Asks the service to delete every download; the map empties only as onDownloadRemoved
     * callbacks arrive.
     */
    fun removeAllDownloads() {
        DownloadService.sendRemoveAllDownloads(context, ExoDownloadService::class.java, true)
    }

    /**
     * url is used as the download id, so it must match the id the request was built with.
     */
    fun removeDownload(url: String) {
        DownloadService.sendRemoveDownload(
            context,
            ExoDownloadService::class.java,
            url,  /* foreground= */
            true
        )
    }

    /**
     * A URI not in the map reports STATE_FAILED, the same value as a download that really failed.
     */
    fun getDownloadState(url: String?): Int {
        val download: Download? = downloadMap.get(Uri.parse(url))
        return if (download != null) download.state else Download.STATE_FAILED
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates and share its
     * contents.
     */
    fun getDownloads(): LinkedHashMap<Uri, Download> {
        return downloadMap
    }

    /**
     * stopReason goes to the manager as is; a non-zero value stops the download and 0 lets it run
     * again.
     */
    fun setStopReason(url: String, stopReason: Int) {
        DownloadService.sendSetStopReason(
            context, ExoDownloadService::class.java,
            url, stopReason,  /* foreground= */true
        )
    }

    fun resumeDownloads() {
        // Clears the manager's global pause for all downloads, not for a single one.
        DownloadService.sendResumeDownloads(
            context,
            ExoDownloadService::class.java,  /* foreground= */
            true
        )
    }

    fun startDownload(
        title: String?,
        uri: Uri,
        extension: String?,
        renderersFactory: RenderersFactory,
        context: Context
    ) {
        // Any existing entry, whatever its state, blocks a new request for that URI.
        val download: Download? = downloadMap.get(uri)
        if (download == null) {
            val downloadHelper: DownloadHelper =
                createDownloadHelper(uri, extension, renderersFactory, context)
            // Nothing keeps a reference to the callback; its init starts preparation, and the
            // helper calls back into it.
            DownloadHelperCallback(downloadHelper, title)
        }
    }
}
