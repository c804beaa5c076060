/*
 * Runs the offline download panel of a video details screen. It fetches play URLs through a
 * play-auth request, fills a quality list and, for a series, shows an episode list whose clicks
 * start, pause, resume or restart downloads. The init block binds the views, copies the content
 * fields, builds the episode list when episodes exist, and then starts PlayAuthTask. When that
 * task succeeds it sets playUrls and calls setupQualityList. Each download goes through
 * startDownload, which repeats the play-auth call on the IO dispatcher and hands the result to
 * DownloadInfoHelper. Episode states come from LitePal VideoInfo rows merged with tracker states
 * in downloadedVideos, kept current by a DownloadManager listener and a once-a-second countdown.
 */
package app.download

import android.net.Uri
import android.os.AsyncTask
import android.util.Log
import android.view.View
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.activity.VodDetailsActivity
import com.ralvivo.pad.android.adapter.DownloadEpisodeAdapter
import com.ralvivo.pad.android.adapter.DownloadQualityAdapter
import com.ralvivo.pad.android.download.VideoInfo
import com.ralvivo.pad.android.utils.ActivityLauncher
import com.ralvivo.pad.android.utils.CountdownTimer
import com.ralvivo.pad.android.utils.ErrorDialogHandler
import app.playback.PlayerUtils
import com.tellato.xmedia.acpi.APIXMediaPlay
import com.tellato.xmedia.elements.ElementContentInfo
import com.tellato.xmedia.elements.ElementPlayInfo
import com.tellato.xmedia.elements.ReturnDefaultElement
import app.account.ui.ConfirmDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.litepal.LitePal
import io.reactivex.disposables.Disposable

/**
 * Holds the panel's views, the chosen quality and the per-episode download states for one content
 * item; it serves as a click listener only for the quality header.
 */
class VodDownloadController constructor(
    private var activity: VodDetailsActivity,
    private var mainView: DrawerLayout,
    private var contentInfo: ElementContentInfo
) : View.OnClickListener {

    /**
     * Keeps the latest PlayAuthTask so that getPlayUrls can cancel one that is still running
     * before starting another.
     */
    private var task: PlayAuthTask? = null
    private var qualityView: RecyclerView? = null
    private var episodeView: RecyclerView? = null
    private var qualityTextView: TextView? = null
    /**
     * When true, onClick shows the quality list and hides the episode list; it starts false, so
     * the episode list is visible first.
     */
    private var isQualityHidden: Boolean = false
    private var isQualityEnabled: Boolean = false
    private var qualityAdapter: DownloadQualityAdapter? = null
    /**
     * Index into playUrls picked in episode mode; it stays -1 until the user taps a quality.
     */
    private var selectedQuality: Int = -1
    /**
     * Holds the qualityName of the picked entry and is sent together with selectedQuality for
     * episode downloads.
     */
    private var selectedQualityId: String = ""

    /**
     * Assigned only in PlayAuthTask.onPostExecute, so every reader must run after a successful
     * play-auth or check isInitialized first.
     */
    private lateinit var playUrls: java.util.ArrayList<ElementPlayInfo>;

    private var contentId: String = ""
    private var contentGuid: String = ""
    private var contentName: String = ""
    private var poster: String = ""
    private var defaultTag:String =""
    /**
     * tracks and extraInfo come from the public setters and are passed to every download started
     * after they are set.
     */
    private  var tracks: String= ""
    private var extraInfo: String = ""

    /**
     * Keyed by episode position; refreshDownloads adds an entry only when both a stored row and a
     * tracker download exist, and nothing here removes entries.
     */
    private var downloadedVideos: MutableMap<Int, VideoInfo> = mutableMapOf()

    private val tag = this.javaClass.simpleName

    /**
     * Disposable of the running countdown; onIdle disposes it, which lets the next
     * registerListeners call start a new one.
     */
    private var callback: Disposable? = null

    /**
     * Guards against adding a second DownloadManager listener on later episode clicks.
     */
    private var listenerAdded = false

    private var episodeAdapter: DownloadEpisodeAdapter? = null

    /**
     * True when the content has at least one episode; it switches the quality list between picking
     * a quality for later and downloading at once.
     */
    private var isShowEpisode = false;

    init {
        // Views must be bound first, because showEpisodes and the quality setup both use them.
        initViews()

        contentId = contentInfo.contentId
        contentGuid = contentInfo.guid
        contentName = contentInfo.name
        poster = contentInfo.poster

        // A null or empty episode list means a single video, so the episode list is never built.
        if (contentInfo.episodes != null  && contentInfo.episodes.size!=0) {
            isShowEpisode = true
            showEpisodes(contentInfo)

        }
        // Runs last; its result arrives later on the main thread, and only then does the quality
        // list exist.
        getPlayUrls(contentId);

    }

    private fun showEpisodes(info: ElementContentInfo) {
        // Loads the stored states first, so the new adapter starts with correct badges.
        refreshDownloads();
        qualityView?.setVisibility(View.GONE);
        episodeView?.setVisibility(View.VISIBLE);
        mainView.findViewById<View>(R.id.layout_choose_quality).setVisibility(
            View.VISIBLE
        );
        episodeAdapter = DownloadEpisodeAdapter(
            R.layout.item_dialog_episode,
            info.episodes
        )
        (episodeView as RecyclerView?)?.setAdapter(episodeAdapter);
        episodeAdapter!!.updateStates(downloadedVideos)

        episodeAdapter?.setOnItemClickListener(object : com.chad.library.adapter.base.listener.OnItemClickListener {
            override fun onItemClick(
                adapter: BaseQuickAdapter<*, *>,
                view: View,
                position: Int
            ) {
                // Position indexes straight into info.episodes, the same list the adapter was
                // built from.
                var episode = info.episodes?.get(position)
                var episodeId = episode?.contentId

                // Locked episodes are not downloaded; the user is offered the package selection
                // for the whole series instead.
                if (episode?.isLock == true) {
                    val confirmActionDialog = ConfirmDialog(
                        activity,
                        false,
                        R.layout.search_delete_history_layout
                    )
                        .setMessage(activity.getString(R.string.rental_content))
                        .setSureText(activity.getString(R.string.rental_continue))
                        .setCancelText(activity.getString(R.string.rental_cancel))
                        .setListener(object : ConfirmDialog.ConfirmListener {
                            override fun dialogOk() {

                                ActivityLauncher.startSelectPackage(
                                    activity,
                                    info.contentId,
                                    "offlineDownload",
                                    info.name
                                )
                            }
                        })
                    confirmActionDialog.show()

                } else {

                    if (episodeId != null) {
                        var videoInfo =
                            LitePal.where("assetid=?", episodeId)
                                ?.findFirst(VideoInfo::class.java)

                        // A failed download is removed with its row and started again as a new one.
                        val failedTracker = AppComponents.getInstance().getDownloadTracker()
                        // The playUrls check comes before the removal, so a click before play-auth
                        // finishes leaves the failed row untouched.
                        if (videoInfo != null && failedTracker?.getDownloadState(videoInfo.playUrl) == Download.STATE_FAILED) {
                            if (!this@VodDownloadController::playUrls.isInitialized) return
                            failedTracker.removeDownload(videoInfo.playUrl)
                            videoInfo.delete()
                            videoInfo = null
                        }

                        // No stored row means a new download; it runs in a GlobalScope coroutine
                        // that is not tied to the activity's lifecycle.
                        if (videoInfo == null) {
                            if (!this@VodDownloadController::playUrls.isInitialized) return
                            GlobalScope.launch {
                                // In episode mode this is the position of PlayerUtils' default
                                // entry within playUrls.
                                var defaultQualityIndex: Int = findDefaultIndex()
                                // playUrls is lateinit and is set only when PlayAuthTask succeeds;
                                // until then a click returns before this point.
                                var defaultPlayInfo = playUrls

                                var lastQuality = ""

                                // For example, with 3 entries and a default index of 1,
                                // lastQuality becomes playUrls[1].qualityName; an index of 3 or
                                // more leaves it empty.
                                if (defaultPlayInfo.size > defaultQualityIndex) {
                                    lastQuality = defaultPlayInfo.get(defaultQualityIndex)
                                        .qualityName

                                }

                                // -1 means no quality has been picked from the list yet. In that
                                // case the default quality is downloaded.
                                if (selectedQuality != -1) {
                                    startDownload(
                                        episodeId, contentName, episode?.name, episode!!.poster,contentId, contentGuid, selectedQuality,
                                        selectedQualityId , tracks, extraInfo,position.toString()
                                    )
                                } else {
                                    startDownload(
                                        episodeId, contentName, episode?.name, episode!!.poster,contentId, contentGuid, defaultQualityIndex,
                                        lastQuality , tracks, extraInfo,position.toString()
                                    )



                                }
                            };


                            // The downloading state is shown at once, before the coroutine has
                            // even run play-auth.
                            episodeAdapter?.selectItem(position, Download.STATE_DOWNLOADING)
                        } else {
                            // A row already exists, so the click acts on the tracker's current
                            // state for that playUrl.
                            var tracker = AppComponents.getInstance().getDownloadTracker()
                            var state = tracker?.getDownloadState(videoInfo.playUrl)

                            // Pausing an active download needs confirmation, while a queued one is
                            // paused straight away below.
                            if (state == Download.STATE_DOWNLOADING) {
                                val confirmActionDialog = ConfirmDialog(
                                    activity,
                                    false,
                                    R.layout.search_delete_history_layout
                                )
                                    .setMessage(activity.getString(R.string.download_cancel_download))
                                    .setSureText(activity.getString(R.string.bt_continue))
                                    .setCancelText(activity.getString(R.string.bt_cancel))
                                    .setListener(object : ConfirmDialog.ConfirmListener {
                                        override fun dialogOk() {
                                            // In ExoPlayer a non-zero stop reason stops the
                                            // download, and 0 lets it run again.
                                            tracker?.setStopReason(videoInfo.playUrl, 1);
                                            episodeAdapter?.selectItem(position, Download.STATE_STOPPED)

                                        }
                                    })
                                confirmActionDialog.show()
                            } else if (state == Download.STATE_QUEUED) {

                                tracker?.setStopReason(videoInfo.playUrl, 1);
                                episodeAdapter?.selectItem(
                                    position,
                                    Download.STATE_STOPPED
                                );


                            } else if (state == Download.STATE_STOPPED) {

                                // A stopped download is resumed by clearing its stop reason.
                                tracker?.setStopReason(videoInfo.playUrl, 0);
                                episodeAdapter?.selectItem(
                                    position,
                                    Download.STATE_DOWNLOADING
                                );

                            } else if (state == Download.STATE_COMPLETED) {
                                // A finished episode only refreshes its badge and returns before
                                // the listeners are registered.
                                episodeAdapter?.setItemState(position, Download.STATE_COMPLETED)
                                return
                            } else {
                                // Any other tracker state, or no tracked download at all, leaves
                                // the click without effect.
                                return
                            }
                        }


                    }
                }




                // Reached on every episode click that does not return early. The listener is
                // added only once, and a countdown starts only when none is running.
                registerListeners(episodeAdapter!!);

            }

        })

    }




    /**
     * Merges the stored rows with the live tracker downloads for each episode and saves the
     * current state and percent back to each row.
     */
    private fun refreshDownloads() {
        for ((position, episode) in contentInfo.episodes.withIndex()) {
            var videoInfo = LitePal.where("assetid=?", episode.contentId)
                ?.findFirst(VideoInfo::class.java)

            if (videoInfo != null) {


                var tracker = AppComponents.getInstance().getDownloadTracker()
                // The tracker's map is keyed by Uri, so the stored playUrl string is parsed to
                // find the entry.
                var task = tracker?.getDownloads()?.get(videoInfo.playUrl?.let { Uri.parse(it) })
                if (task != null) {
                    videoInfo?.state = task.state
                    videoInfo?.percent = task.getPercentDownloaded()
                    videoInfo.save();
                    downloadedVideos[position] = videoInfo
                }
            }

        }
    }


    private fun setupQualityList() {
        var defaultIndex = 0
        // findDefaultIndex runs a LitePal query each time and is called up to three times here; a
        // result of -1 falls back to index 0 for the header text.
        if (findDefaultIndex() == -1) {
            defaultIndex = 0
        } else {
            defaultIndex = findDefaultIndex()

        }

        // For example, if nothing is stored for a single video, the header shows
        // playUrls[0].qualityName while the adapter gets -1 as its selection.
        qualityTextView?.setText(playUrls.get(defaultIndex).qualityName);

        // With episodes, every quality stays selectable
        qualityAdapter = if (isShowEpisode) {
            DownloadQualityAdapter(
                R.layout.item_dialog_quality,
                playUrls,
                true,
                findDefaultIndex()
            )
        } else {
            // For a single video, selectability follows isQualityEnabled, and the preselected
            // index is the quality already downloaded, or -1.
            DownloadQualityAdapter(
                R.layout.item_dialog_quality,
                playUrls,
                isQualityEnabled,
                findDefaultIndex()
            )
        }

        qualityView?.adapter = qualityAdapter

        qualityAdapter?.setOnItemClickListener(object : com.chad.library.adapter.base.listener.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // Position indexes playUrls, the same list the adapter shows.
                val quality = playUrls.get(position).qualityName.toString()

                // In episode mode a tap only records the choice and switches back to the episode
                // list; downloads start later from episode clicks.
                if (isShowEpisode) {

                    selectedQuality = position
                    selectedQualityId = quality
                    qualityTextView?.setText(quality)
                    // Resetting the flag and the icon to 180 degrees matches the state onClick
                    // produces when the episode list is visible.
                    isQualityHidden = false
                    var icon = mainView.findViewById<View>(R.id.quality_select_icon)



                    icon.rotation = 180F

                    qualityView?.setVisibility(View.GONE);
                    episodeView?.setVisibility(View.VISIBLE);

                    qualityAdapter!!.setSelectedIndex(position)


                } else {

                    // For a single video the row is keyed by the content's own id, so at most the
                    // one stored download is affected.
                    val videoInfo = LitePal.where(
                        "assetId=?",
                        contentId
                    ).findFirst(VideoInfo::class.java)



                    if (videoInfo != null) {
                        // Tapping the quality that is already downloaded does nothing.
                        if (quality == videoInfo.qualityName) {
                            return
                        } else {
                            // Another quality was chosen: drop the old download and start over
                            val tracker = AppComponents.getInstance().getDownloadTracker()
                            // The old tracker download and its row are removed before the new
                            // quality starts, so only one download per content remains.
                            tracker?.removeDownload(videoInfo.playUrl);

                            videoInfo.delete();
                            qualityAdapter!!.setSelectedIndex(position)

                            GlobalScope.launch {

                                startDownload(
                                    contentId,
                                    contentName,
                                    "",
                                    poster,
                                    contentId,
                                    contentGuid, position,
                                    quality,
                                    tracks,
                                    extraInfo
                                )
                            };


                        }
                    } else {
                        // With no stored row, the tapped quality is marked and downloaded
                        // directly.
                        qualityAdapter!!.setSelectedIndex(position)

                        GlobalScope.launch {
                            startDownload(
                                contentId,
                                contentName,
                                "",
                                poster,
                                contentId,
                                contentGuid, position,
                                quality,
                                tracks,
                                extraInfo,
                            );
                        };
                    }
                }


            }

        })
    }

    /**
     * Calls play-auth again on the IO dispatcher and builds the download from that answer. A null
     * result or a non-zero resultCode ends it silently. The defaultTag parameter receives the
     * series contentId for episodes and the content's own id for a single video, position is the
     * quality index, and sort is the episode position or empty.
     */
    private suspend fun startDownload(
        contentId: String,
        contentName: String,
        episodeName: String?,
        poster: String,
        defaultTag:String,
        contentGuid: String,
        position: Int,
        quality: String,
        tracks: String,
        extraInfo: String,
        sort: String = ""
    ) {
        withContext(Dispatchers.IO) {
            val apiXMediaPlay = APIXMediaPlay()
            val playAuth: ReturnDefaultElement? =
                apiXMediaPlay.playAuth(contentId, "vod", "")

            if (playAuth != null) {
                if (playAuth.resultCode == 0) {
                    Log.e(tag, "startDownload:sort = $sort")
                    val downloadInfo = DownloadInfoHelper.createDownloadInfo(
                        contentId,
                        playAuth,
                        contentName,
                        episodeName,
                        poster,defaultTag,
                        contentGuid,
                        position,
                        quality,
                        tracks,
                        sort,
                        extraInfo
                    )

                    // Called from the IO dispatcher, right after building the info from the same
                    // play-auth result.
                    DownloadInfoHelper.startServiceDownload(downloadInfo, activity)
                }

            }
        }
    }


    /**
     * Adds the completion listener once and starts state polling when none is running; both update
     * the given adapter.
     */
    private fun registerListeners(adapter: DownloadEpisodeAdapter) {

        // The flag is set only after a manager was actually obtained, so a null manager lets a
        // later call try again.
        val downloadManager = if (listenerAdded) null else AppComponents.getInstance().getDownloadManager()
        if (downloadManager != null) listenerAdded = true
        downloadManager?.addListener(object : DownloadManager.Listener {

            override fun onDownloadChanged(
                downloadManager: DownloadManager,
                download: Download,
                finalException: Exception?
            ) {
                // Only completion events are handled here; progress and other states reach the
                // list through the countdown polling.
                if (download.state == Download.STATE_COMPLETED) {

                    if (downloadedVideos.isEmpty()) {
                        return
                    } else {
                        for ((k, v) in downloadedVideos) {

                            // Matches the event by comparing its request id with the stored
                            // playUrl, then stops at the first hit.
                            if (v.playUrl == download.request.id) {

                                v.state = download.state
                                v.percent = download.getPercentDownloaded()
                                adapter.setItemState(k, download.state)
                                break
                            }
                        }
                    }


                }
            }

            override fun onIdle(downloadManager: DownloadManager) {
                // Stops the polling when the manager has nothing left to do; the next episode
                // click can start it again.
                callback?.dispose()
            }

        })

        // Refresh the episode states once a second
        if (callback == null || callback!!.isDisposed) CountdownTimer.startCountdown(
            24 * 60 * 60,
            1,
            activity,
            object : CountdownTimer.CountdownListener {
                // Nothing happens when the countdown ends, so the polling simply stops.
                override fun onFinished() {
                }


                override fun onSubscribe(l: Disposable?) {

                    // Stores the disposable, so that onIdle and the next registerListeners call
                    // can see whether polling is active.
                    callback = l;
                }

                override fun onTick(time: Long) {
                    // Each tick re-queries every episode and pushes the whole map to the adapter;
                    // the countdown is given 24 * 60 * 60 = 86400 as its length.
                    refreshDownloads();
                    adapter.updateStates(downloadedVideos)

                }


            })

    }

    private fun getPlayUrls(contentId: String) {
        // Only one play-auth request is kept in flight for this controller.
        cancelGetPlayUrlsTask();
        task = PlayAuthTask();
        task!!.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, contentId)
    }

    private fun cancelGetPlayUrlsTask() {
        // Only a RUNNING task is cancelled; a task that is still PENDING is left alone.
        if (task != null && task!!.status == AsyncTask.Status.RUNNING) {
            task!!.cancel(true);
        }
    }


    private fun initViews() {

        // The casts throw if the panel layout does not contain these ids.
        qualityView = mainView.findViewById<View>(R.id.recycler_view_quality) as RecyclerView;


        episodeView = mainView.findViewById<View>(R.id.recycler_view_episode) as RecyclerView;

        qualityTextView =
            mainView.findViewById<View>(R.id.textview_quality) as TextView;



        val qualityLayout =
            mainView.findViewById<View>(R.id.layout_choose_quality)
        // Header taps are routed to onClick, which toggles between the two lists.
        qualityLayout.setOnClickListener { view ->

            this.onClick(view)
        }

    }


    fun setExtraInfo(extraInfo: String) {

        // Applies only to downloads started after this call.
        this.extraInfo = extraInfo;
    }

    fun setTracks(tracks: String) {
        this.tracks = tracks
    }


    // For a single video, prefers the quality already downloaded; -1 if nothing is stored
    private fun findDefaultIndex(): Int {
        var defaultPlayInfo =
            PlayerUtils.selectDefaultPlayInfo(playUrls)
        // indexOf returns -1 when the default entry is not in playUrls.
        var defaultIndex:Int =  playUrls.indexOf(defaultPlayInfo)

        // For a series the stored rows are per episode, so the default entry's index is returned
        // unchanged.
        if (contentInfo.episodes == null || contentInfo.episodes
                .isEmpty()
        ) {
            val videoInfo =
                LitePal.where("assetid=?", contentId)
                    ?.findFirst(VideoInfo::class.java)

            if (videoInfo != null) {
                for (i in playUrls.indices) {
                    // For example, if the stored row has the qualityName of playUrls[2], the
                    // result is 2; if no name matches, the default index is returned instead.
                    if (playUrls.get(i).qualityName == videoInfo.qualityName) {
                        return i
                    }
                }
            }else{
                // With no stored row, a single video reports -1, meaning that nothing is
                // downloaded yet.
                defaultIndex = -1
            }
        }

        return defaultIndex
    }

    override fun onClick(view: View) {
        if (view.id == R.id.layout_choose_quality) {
            // Each tap flips between showing the quality list and showing the episode list, and
            // the icon turns to 0 or 180 degrees to match.
            isQualityHidden = !isQualityHidden
            var icon = mainView.findViewById<View>(R.id.quality_select_icon)

            if (isQualityHidden) {

                icon.rotation = 0F
            } else {
                icon.rotation = 180F
            }
            episodeView?.setVisibility(if (isQualityHidden) View.GONE else View.VISIBLE);
            qualityView?.setVisibility(if (isQualityHidden) View.VISIBLE else View.GONE);
        }
    }


    /**
     * Inner class, so onPostExecute can set playUrls and build the quality list on the controller.
     */
    inner class PlayAuthTask : AsyncTask<String, Void, ReturnDefaultElement>() {

        override fun doInBackground(vararg params: String?): ReturnDefaultElement? {
            val apiXMediaPlay = APIXMediaPlay();
            // Runs on the thread pool with the content id that getPlayUrls passed in.
            return apiXMediaPlay.playAuth(params[0], "vod", "")
        }

        override fun onPostExecute(result: ReturnDefaultElement?) {
            // A null result, or an error code that ErrorDialogHandler reports as handled, leaves
            // playUrls unset.
            if (result != null && !ErrorDialogHandler.handleErrorCode(activity, result.resultCode)
            ) {
                when (result.resultCode) {
                    0 -> {
                        // Removes the H.265 entries from the list before it becomes playUrls, so
                        // both the quality list and the default index work on the filtered list.
                        playUrls = PlayerUtils.removeH265(result.playUrlList)
                        setupQualityList()
                    }
                    else -> {}
                }
            }
        }
    }
}
