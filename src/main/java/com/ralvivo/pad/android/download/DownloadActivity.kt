/*
 * Shows the locally recorded offline downloads in a five-column grid and keeps their progress in
 * step with the download manager. On creation it loads VideoInfo rows from LitePal, either all of
 * them with each series collapsed to one entry or only the episodes of the intent's parentId, and
 * overlays percent and state from the tracker's downloads. When a network is connected it resumes
 * downloads and starts a once-per-second polling timer that copies progress into dataList and
 * saves it, while a DownloadManager listener does the same for completions. Selection mode,
 * deletion, pause/resume-all and an auth check drive the rest, and onDestroy releases the timer
 * and listener.
 */
package com.ralvivo.pad.android.download

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.account.ui.InstallAppDialog
import app.download.AppComponents
import app.download.WifiConfirmListener
import app.playback.NetworkChecker
import app.ui.adapter.DownloadAdapter
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.activity.BaseActivity
import com.ralvivo.pad.android.auth.AuthViewModel
import com.ralvivo.pad.android.utils.AppSettings
import com.ralvivo.pad.android.utils.DeviceUtil
import com.ralvivo.pad.android.utils.CountdownTimer
import com.ralvivo.pad.android.utils.Logger
import io.reactivex.disposables.Disposable
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.litepal.LitePal

class DownloadActivity : BaseActivity() {

    /**
     * Holds the polling countdown's subscription, captured in onSubscribe, so it can be disposed
     * before a new countdown starts and in onDestroy.
     */
    private var timer: Disposable? = null
    /**
     * Disposed whenever the download manager reports that it is idle.
     */
    private var idleCallback: Disposable? = null

    /**
     * Passed to DownloadAdapter, which posts messages back here: what 106 carries a Boolean stored
     * in enabled, and what 105 carries an Int shown after the delete label.
     */
    @SuppressLint("HandlerLeak")
    private val handler = object: Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                106 -> {
                    enabled = msg.obj as Boolean
                }

                105 -> {
                    val count = msg.obj as Int
                    // A count of 0 shows the bare label; a count of 3 shows the label followed by
                    // "(3)".
                    if (count == 0) {
                        findViewById<TextView>(R.id.downloads_delete).text = getString(R.string.download_delete)
                    } else {
                        findViewById<TextView>(R.id.downloads_delete).text = getString(R.string.download_delete) + "($count)"
                    }
                }
            }
        }
    }

    private var downloadListener: DownloadManager.Listener? = null
    /**
     * Keyed by VideoInfo.key, the same string as Download.request.id, so a Download reported by
     * the manager can be matched back to the exact VideoInfo object held in dataList.
     */
    private lateinit var downloadInfoMap: LinkedHashMap<String, VideoInfo>
    /**
     * The same list instance is handed to the adapter, so in-place edits here are what the grid
     * shows once the adapter is notified.
     */
    private lateinit var dataList: MutableList<VideoInfo>
    private lateinit var downloadAdapter: DownloadAdapter
    private var episodeParentId: String? = null
    private var isEpisodeList = false
    /**
     * Starts true, meaning downloads should run; it is mirrored in the operate button's selected
     * state.
     */
    private var allSelected = true
    private var isSelectionMode = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val authViewModel = ViewModelProvider(this).get(AuthViewModel::class.java)
        authViewModel.offlineDownloadAuth()

        // With no stored rows at all, the operate and cancel controls are hidden.
        val resultList = LitePal.findAll(VideoInfo::class.java)
        if (resultList.isNullOrEmpty()) {
            findViewById<TextView>(R.id.operate).visibility = View.GONE
            findViewById<TextView>(R.id.cancel).visibility = View.GONE
        }

        episodeParentId = intent?.getStringExtra("parentId")
        Log.e(TAG, "onCreate: episodeParentId  $episodeParentId")
        // The presence of a parentId extra alone switches the screen into episode mode.
        if (episodeParentId != null) isEpisodeList = true
        Logger.logDebug(TAG, "isEpisodeList = $isEpisodeList")
        downloadInfoMap = linkedMapOf()
        dataList = mutableListOf()

        val deviceMemoryText = findViewById<TextView>(R.id.device_memory)
        deviceMemoryText.text = DeviceUtil.getStorageInfo()

        // The listener is registered before loading; the adapter is built after loading so it
        // wraps the filled dataList, and refreshByAuthState then decides whether to attach it.
        initViews()
        registerDownloadListener()
        findViewById<TextView>(R.id.operate).isSelected = allSelected
        if (isEpisodeList) {
            loadEpisodes()
        } else {
            loadAllDownloads()
        }

        setupRecyclerView()
        refreshByAuthState()
    }

    private fun loadAllDownloads() {
        val resultList = LitePal.findAll(VideoInfo::class.java)
        Logger.logDebug(TAG, "resultList = ${resultList.size}")
        val allList = mutableListOf<VideoInfo>()
        val groupMap = linkedMapOf<String, ArrayList<VideoInfo>>()
        resultList.forEach {
            // The tracker's map is keyed by the Uri parsed from the row key; rows with no tracker
            // entry keep their stored percent and state.
            val download = AppComponents.instance.get().getDownloadTracker()?.getDownloads()?.get(Uri.parse(it.key))
            download?.let { download ->
                it.percent = download.percentDownloaded
                it.state = download.state
            }
            // Rows without a parentId stand alone, while the rest are grouped by parentId in query
            // order; for example rows A, B1 and B2, with B1 and B2 under parent P, give dataList
            // [A, B1].
            if (it.parentId.isNullOrEmpty()) {
                allList.add(it)
            } else {
                if (groupMap[it.parentId!!] == null) {
                    groupMap[it.parentId!!] = arrayListOf()
                }
                groupMap[it.parentId!!]?.add(it)
            }
            // Every row, including episodes hidden behind their series entry, is indexed here, but
            // only objects actually in dataList get updated later because of the contains checks.
            downloadInfoMap[it.key] = it
        }
        dataList.addAll(allList)
        // 每个剧集分组只显示第一条
        for (item in groupMap) {
            if (item.value.size > 0) {
                val first = item.value[0]
                // Clearing episodeName makes this row stand for the whole series;
                // deleteDownloadInfo relies on exactly this to delete every episode of the parent.
                first.episodeName = ""
                dataList.add(first)
            }
        }

        // 有网络，继续下载
        if (DeviceUtil.hasConnectedNetwork(this) && DeviceUtil.isNetworkConnected(this)) {
            // Downloads resume and polling starts only when both network checks pass; otherwise
            // the list just shows the stored or tracker values.
            AppComponents.instance.get().getDownloadTracker()?.resumeDownloads()
            startPolling()
        }
    }

    /**
     * Lists every stored episode under episodeParentId, with no collapsing, and overlays live
     * progress the same way as loadAllDownloads.
     */
    private fun loadEpisodes() {
        episodeParentId?.let {
            val query = LitePal.where("parentid=?", it)
            val resultList = query.find(VideoInfo::class.java)
            dataList.addAll(resultList)
            dataList.forEach {
                val download = AppComponents.instance.get().getDownloadTracker()?.getDownloads()?.get(Uri.parse(it.key))
                download?.let { d ->
                    it.percent = d.percentDownloaded
                    it.state = d.state
                }
                downloadInfoMap[it.key] = it
            }
        }

        // 有网络，继续下载
        if (DeviceUtil.hasConnectedNetwork(this) && DeviceUtil.isNetworkConnected(this)) {
            AppComponents.instance.get().getDownloadTracker()?.resumeDownloads()
            startPolling()
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.activity_download
    }

    /**
     * Only completion is handled here; progress for other states reaches the list through polling.
     */
    private fun registerDownloadListener() {
        val listener = object : DownloadManager.Listener {
            override fun onDownloadChanged(
                downloadManager: DownloadManager,
                download: Download,
                finalException: Exception?
            ) {
                if (download.state == Download.STATE_COMPLETED) {
                    // The index is taken before the contains check; when the row is not displayed
                    // the index is -1 and the block is skipped. update(id) persists the new
                    // percent and state to LitePal.
                    val index = dataList.indexOf(downloadInfoMap[download.request.id])
                    if (dataList.contains(downloadInfoMap[download.request.id])) {
                        dataList[index].percent = download.percentDownloaded
                        dataList[index].state = download.state
                        dataList[index].update(dataList[index].id)
                        downloadAdapter.notifyItemChanged(index)
                    }
                }
            }

            override fun onIdle(downloadManager: DownloadManager) {
                idleCallback?.dispose()
            }
        }
        AppComponents.instance.get().getDownloadManager()?.addListener(listener)
        downloadListener = listener
    }

    private fun startPolling() {
        // Disposing the previous timer first keeps a reload from onActivityResult from running two
        // pollers at once.
        timer?.dispose()
        // Runs for at most 24 * 3600 s (24 h), ticking every second. The previous timer is
        // disposed first, so reloading from onActivityResult does not stack timers.
        CountdownTimer.startCountdown(24 * 3600, 1, this, object : CountdownTimer.CountdownListener {
            override fun onSubscribe(d: Disposable) {
                timer = d
            }

            // Each tick creates a PollingTask and runs one refresh pass.
            override fun onTick(l: Long) = PollingTask().onTick(l)

            override fun onFinished() {}
        })
    }

    private fun setupRecyclerView() {
        findViewById<RecyclerView>(R.id.downloads_rv_content).setHasFixedSize(true)
        findViewById<RecyclerView>(R.id.downloads_rv_content).layoutManager = GridLayoutManager(this, 5)
        // enabled is passed as a value at construction, so later changes from message 106 update
        // only the activity's field, not the adapter's copy.
        downloadAdapter = DownloadAdapter(dataList, this, handler, isEpisodeList, enabled)
    }

    override fun initListeners() {
        findViewById<TextView>(R.id.operate).setOnClickListener(::onOperateClick)

        findViewById<TextView>(R.id.cancel).setOnClickListener(::onCancelClick)
        findViewById<TextView>(R.id.downloads_cancel).setOnClickListener(::onDownloadsCancelClick)
        findViewById<TextView>(R.id.downloads_all).setOnClickListener(::onSelectAllClick)
        findViewById<TextView>(R.id.downloads_delete).setOnClickListener(::onDeleteClick)
    }

    private fun onOperateClick(view: View) {
        // Off Wi-Fi with enabled true, the user must confirm in a warning dialog; otherwise
        // pause/resume toggles right away.
        if (!NetworkChecker.isWifiConnected(this) && enabled) {
            showWifiWarningDialog()
        } else {
            togglePauseAll()
        }
    }

    private fun onCancelClick(view: View) {
        toggleSelectMode()
    }

    private fun onDownloadsCancelClick(view: View) {
        toggleSelectMode()
    }

    private fun onSelectAllClick(view: View) {
        downloadAdapter.selectAll()
    }

    private fun onDeleteClick(view: View) {
        val selectedList = downloadAdapter.getSelectVideo()
        // A null or empty selection returns without leaving selection mode.
        if (selectedList.isNullOrEmpty()) return
        // Stored rows, tracker downloads and licenses are removed on a background coroutine, while
        // the in-memory lists are updated at once below.
        deleteDownloadInfo(selectedList)
        selectedList.forEach {
            downloadInfoMap.remove(it.key)
            dataList.remove(it)
        }
        toggleSelectMode()
        downloadAdapter.updateAdapter(dataList)
        // In episode mode the launching screen is told that its data changed.
        if (isEpisodeList) {
            setResult(Activity.RESULT_OK)
        }
    }

    override fun onClick(v: View?) {
        // 不处理其他点击事件，仅通过setOnClickListener设置的特定组件点击事件处理
    }

    override fun initData() {

    }

    /**
     * Flips allSelected and applies it: queued or downloading items are stopped when it becomes
     * false, stopped items get STOP_REASON_NONE when it becomes true, and items in other states
     * are left alone.
     */
    fun togglePauseAll() {
        allSelected = !allSelected
        findViewById<TextView>(R.id.operate).isSelected = allSelected
        AppComponents.instance.get().getDownloadTracker()?.let { tracker ->
            findViewById<TextView>(R.id.operate).isSelected = allSelected
            if (isEpisodeList) {
                // Episode mode reads states saved in LitePal, which only change when polling or
                // the listener persists them, while the other branch uses the tracker's live
                // downloads.
                val episodeDownloads = LitePal.where("parentid=?", episodeParentId).find(VideoInfo::class.java)
                for (info in episodeDownloads) {
                    val key = info.key
                    when (info.state) {
                        Download.STATE_QUEUED, Download.STATE_DOWNLOADING -> {
                            if (!allSelected) {
                                tracker.setStopReason(key, Download.STATE_STOPPED);
                            }
                        }

                        Download.STATE_STOPPED -> {
                            if (allSelected) {
                                tracker.setStopReason(key, Download.STOP_REASON_NONE);
                            }
                        }
                    }
                }
            } else {
                for ((_, download) in tracker.getDownloads()) {
                    val key = download.request.id
                    when (download.state) {
                        Download.STATE_QUEUED, Download.STATE_DOWNLOADING -> {
                            if (!allSelected) {
                                tracker.setStopReason(key, Download.STATE_STOPPED);
                            }
                        }

                        Download.STATE_STOPPED -> {
                            if (allSelected) {
                                tracker.setStopReason(key, Download.STOP_REASON_NONE);
                            }
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        Logger.logDebug(TAG, "onActivityResult $requestCode $resultCode")
        // Request code 1001 triggers a full reload; the loaders also restart polling, which
        // disposes the old timer.
        if (requestCode == 1001) {
            dataList.clear()
            if (isEpisodeList) {
                loadEpisodes()
            } else {
                loadAllDownloads()
            }
            downloadAdapter.updateAdapter(dataList)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        timer?.dispose()
        downloadListener?.let {
            // Removing the listener stops the shared download manager from calling back into a
            // destroyed activity.
            AppComponents.instance.get().getDownloadManager()?.removeListener(it)
        }
    }

    override fun onResume() {
        // Returning to the screen redraws all items, but only when the adapter has any.
        if (downloadAdapter.getVideoList().isNotEmpty()) {
            downloadAdapter.notifyDataSetChanged()
        }
        super.onResume()
    }

    /**
     * One polling pass: for each current download that matches a displayed row, copies percent and
     * state into that row, saves it and redraws the grid.
     */
    private inner class PollingTask {
        fun onTick(count: Long) {
            // Nothing is displayed, so there is no row to update.
            if (dataList.isEmpty()) return
            AppComponents.instance.get().getDownloadManager()?.currentDownloads?.let {
                it.forEach {
                    val index = dataList.indexOf(downloadInfoMap[it.request.id])
                    if (dataList.contains(downloadInfoMap[it.request.id])) {
                        dataList[index].percent = it.percentDownloaded
                        dataList[index].state = it.state
                        Logger.logDebug(TAG, "percent: ${it.percentDownloaded} >>>state: ${it.state} index: $index")
                        dataList[index].update(dataList[index].id)
                        downloadAdapter.notifyDataSetChanged()
                    }
                }
            }
        }
    }

    private fun toggleSelectMode() {
        // Each call flips between the normal toolbar and the selection toolbar and tells the
        // adapter which mode is active.
        isSelectionMode = !isSelectionMode
        findViewById<RelativeLayout>(R.id.downloads_clear_normal).visibility = if (isSelectionMode) View.GONE else View.VISIBLE
        findViewById<LinearLayout>(R.id.downloads_clear_selected).visibility = if (isSelectionMode) View.VISIBLE else View.GONE
        downloadAdapter.updateSelectState(isSelectionMode)
    }

    private fun deleteDownloadInfo(list: ArrayList<VideoInfo>) {
        GlobalScope.launch {
            withContext(Dispatchers.IO) {
                val authViewModel = AuthViewModel()
                list.forEach {
                    // Items with no episodeName are reported as "vod", the rest as "series",
                    // together with the asset id, name and play order.
                    val contentType = if (it.episodeName.isNullOrEmpty()) "vod" else "series"
                    authViewModel.offlineDownloadDeleteRecord(it.assetId, contentType, it.videoName, it.playSort)
                    // 删除下载的数据
                    if (!it.parentId.isNullOrEmpty() && it.episodeName.isNullOrEmpty()) { // 有剧集id删除整部剧以及剧集
                        val relatedList = LitePal.where("parentid=?", it.parentId).find(VideoInfo::class.java)
                        for (i in relatedList.indices) {
                            AppComponents.instance.get().getDownloadTracker()?.removeDownload(relatedList[i].playUrl!!)
                        }
                        LitePal.deleteAll(VideoInfo::class.java, "parentid=?", it.parentId)
                    } else {
                        // Any other row deletes only itself and its own download.
                        it.delete()
                        AppComponents.instance.get().getDownloadTracker()?.removeDownload(it.playUrl!!)
                    }
                    // 删除许可证
                    try {
                        val helper = OfflineLicenseHelper.newWidevineInstance(it.drmLicenseUrl!!, AppComponents.instance.get().getHttpDataSourceFactory(), DrmSessionEventListener.EventDispatcher())
                        helper.releaseLicense(it.drmKey!!.toByteArray(Charsets.UTF_8))
                    } catch (e : Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    private fun refreshByAuthState() {
        val noAuthDialog = InstallAppDialog(this, false, R.layout.download_auth_dialog)
            .setSureText(getString(R.string.download_sure))
        // The stored auth string picks the case: "0" and "2" attach the adapter and show the
        // dialog with different messages, "3" wipes every stored row and tracker download without
        // attaching the adapter, and any other value just attaches it.
        val auth = AppSettings.getOfflineDownloadAuth()
        when (auth) {
            "0" -> {
                findViewById<RecyclerView>(R.id.downloads_rv_content).adapter = downloadAdapter
                noAuthDialog.setMessage(getString(R.string.rental_content))
                noAuthDialog.onShow()
            }

            "2" -> {
                findViewById<RecyclerView>(R.id.downloads_rv_content).adapter = downloadAdapter
                noAuthDialog.setMessage(getString(R.string.download_expire_start))
                noAuthDialog.onShow()
            }

            "3" -> {
                LitePal.deleteAll(VideoInfo::class.java)
                AppComponents.instance.get().getDownloadTracker()?.removeAllDownloads()
            }

            else -> {
                findViewById<RecyclerView>(R.id.downloads_rv_content).adapter = downloadAdapter
            }
        }
    }

    private fun showWifiWarningDialog() {
        // What happens on confirmation is left to WifiConfirmListener; this method only builds and
        // shows the dialog.
        val noAuthDialog = InstallAppDialog(this, false, R.layout.me_install_app_dialog_layout)
            .setMessage(getString(R.string.download_without_wifi))
            .setSureText(getString(R.string.download))
            .setListener(WifiConfirmListener(this))
        noAuthDialog.onShow()
    }

    override fun initViews() {
    }

    companion object {
        private val TAG = DownloadActivity::class.java.simpleName
    }
}
