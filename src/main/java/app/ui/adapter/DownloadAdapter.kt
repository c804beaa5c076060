/*
 * Shows download rows from a list of VideoInfo with their progress and state, and turns a row tap
 * into a stop-reason change, a retry, offline playback or a nested DownloadActivity for rows that
 * have a parentId. When selection mode is on, taps instead add or remove the tapped ViewHolder in
 * vhList and selectedRows. getSelectVideo later reads the chosen rows back from these. The host
 * Activity hears about changes through mMainHandler: what 105 carries the selected count and what
 * 106 carries the new mobile-network setting. updateSelectState(true) must be called before taps
 * or selectAll act as selection.
 */
package app.ui.adapter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.makeramen.roundedimageview.RoundedImageView
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.activity.VodClipPlayerActivity
import com.ralvivo.pad.android.activity.VodDetailsActivity
import com.ralvivo.pad.android.download.DownloadActivity
import com.ralvivo.pad.android.download.VideoInfo
import com.ralvivo.pad.android.utils.ActivityLauncher
import com.ralvivo.pad.android.utils.ImageLoader
import com.ralvivo.pad.android.utils.ViewVisibility
import com.tellato.xmedia.acpi.APIXMediaPlay
import app.account.ui.ConfirmDialog
import app.download.AppComponents
import app.download.DownloadInfoHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.playback.NetworkChecker
import org.litepal.LitePal

/**
 * 已下载列表适配器
 */
class DownloadAdapter(
    private var list: List<VideoInfo>,
    private val mContext: Activity,
    private val mMainHandler: Handler,
    private var isSelector: Boolean, mobileNetworkPlayAble: Boolean
) :
    RecyclerView.Adapter<DownloadAdapter.ViewHolder>(), View.OnClickListener {
    /**
     * Set only by updateSelectState. While true, row taps toggle selection and the play button
     * does nothing.
     */
    private var isSelectMode = false
    /**
     * Decides the icon changeSelectedState draws. handleOperate also sets it on every tap (true on
     * add, false on remove), so the next selectAll flip starts from the last tap's value.
     */
    private var isSelectAll = false
    private var isAllSelectFlag = false
    /**
     * Starts from the constructor argument, assigned in init. It turns false once the user
     * confirms the non-Wi-Fi dialog, so later taps skip that dialog.
     */
    private var mobileNetworkPlayAble: Boolean
    /**
     * The rows actually bound. It is a copy of list taken in init and replaced by updateAdapter,
     * while list itself stays as passed in and is what getVideoList returns.
     */
    private val data = ArrayList<VideoInfo>()
    /**
     * Selected holders in selection order. Its size is the count sent with message 105.
     */
    private val vhList = ArrayList<ViewHolder>()
    /**
     * Every holder onCreateViewHolder has made, including ones not currently bound. It is never
     * cleared, so selectAll sets icons on all of them.
     */
    private val listAll = ArrayList<ViewHolder>()
    /**
     * Maps each selected holder to the row it showed when it was selected. getSelectVideo reads
     * rows from here rather than from the holder's current position.
     */
    private val selectedRows = HashMap<ViewHolder, VideoInfo>()
    /**
     * Makes the first selectAll call select everything regardless of isSelectAll.
     */
    private var isFirst = true

    /**
     * Empties the selection only. listAll, isSelectAll and the visible icons are left as they are.
     */
    private fun clearSelect() {
        vhList.clear()
        selectedRows.clear()
    }

    /**
     * Opens the details screen for the row's seasonId. It is ignored in selection mode so that a
     * tap on the play button cannot leave the list mid-selection.
     */
    private fun jumpPlay(clickVideo: VideoInfo, holder: View) {
        if (isSelectMode) {
            return
        }
        ActivityLauncher.startWithContentId(mContext, VodDetailsActivity::class.java, clickVideo.seasonId)
    }

    /**
     * In selection mode a tap only toggles selection. Otherwise the row type and state pick the
     * action: a group row opens a nested list, an unfinished row changes its download, and a
     * finished row plays offline.
     */
    private fun handleOperate(holder: ViewHolder, clickVideo: VideoInfo, view: View) {
        if (isSelectMode) {
            // A holder already in vhList is deselected; any other holder is added. The count is
            // then sent so the host can update its UI.
            if (vhList.contains(holder)) {
                isSelectAll = false
                removeOldItems(holder)
                selectedRows.remove(holder)
            } else {
                isSelectAll = true
                vhList.add(holder)
                selectedRows[holder] = clickVideo
            }
            changeSelectedState(holder)
            sendNotifyMsg()
            return
        }
        // A group row has a non-empty parentId and the adapter is not in selector mode. parentId!!
        // throws if the row has a null parentId.
        val b = clickVideo.parentId!!.isNotEmpty() && !isSelector
        if (b) {
            val bundle = Bundle()
            bundle.putString("parentId", clickVideo.parentId)
            val playVideoIntent =
                Intent((mContext as DownloadActivity), DownloadActivity::class.java)
            playVideoIntent.putExtras(bundle)
            // mContext must be a DownloadActivity, because of the cast above. The result returns
            // to it with request code 1001.
            mContext.startActivityForResult(playVideoIntent, 1001)
            return
        }
        // Only rows that are neither state 3 nor at 100 percent reach the when. For example, a
        // state 2 row whose percent is already 100.0 skips it and opens the offline player.
        if (clickVideo.state != 3 && clickVideo.percent != 100.0f) {
            when (clickVideo.state) {
                0 -> holder.ivCover.setImageResource(R.mipmap.download_wait)
                1 -> {
                    // The confirm dialog appears only when Wi-Fi is not connected and
                    // mobile-network downloading is still allowed. In every other case the stop
                    // reason is set at once.
                    if (!NetworkChecker.isWifiConnected(mContext) && mobileNetworkPlayAble) {
                        val deleteItem = ConfirmDialog(
                            mContext, false, R.layout.search_delete_history_layout
                        ).setMessage(mContext.getString(R.string.download_without_wifi))
                            .setSureText(mContext.getString(R.string.download))
                            .setCancelText(mContext.getString(R.string.cancel))
                        deleteItem.setListener {
                            // Confirming clears the flag and then sets stop reason 0 for this
                            // playUrl. Message 106 tells the host the new flag value.
                            mobileNetworkPlayAble = false
                            val reason = 0
                            AppComponents.getInstance()
                                .getDownloadTracker()!!.setStopReason(clickVideo.playUrl, reason)
                            holder.ivCover.setImageResource(R.mipmap.download_pause)
                            // 通知移动网络下载设置已变更
                            val message = Message()
                            message.obj = mobileNetworkPlayAble
                            message.what = 106
                            mMainHandler.sendMessage(message)
                        }
                        deleteItem.show()
                    } else {
                        val reason = 0
                        AppComponents.getInstance()
                            .getDownloadTracker()!!.setStopReason(clickVideo.playUrl, reason)
                        // onBindViewHolder draws state 1 with download_continue, so this swaps to
                        // the download_pause icon that state 2 rows show. The stored state itself
                        // is not changed here.
                        holder.ivCover.setImageResource(R.mipmap.download_pause)
                    }
                }

                2 -> {
                    // State 2 uses stop reason 1 and switches to the download_continue icon, the
                    // icon state 1 rows show.
                    val reason = 1
                    AppComponents.getInstance()
                        .getDownloadTracker()!!.setStopReason(clickVideo.playUrl, reason)
                    holder.ivCover.setImageResource(R.mipmap.download_continue)
                }

                4 -> {
                    // A failed row (state 4) is reset to state 0 in memory only, and the download
                    // is restarted in the background. The UI switches to the waiting look right
                    // away, without waiting for that work.
                    clickVideo.state = 0
                    GlobalScope.launch {
                        resetDownload(clickVideo)
                    }
                    holder.tvDownloadState.setText(R.string.download_waiting)
                    holder.tvDownloadState.setTextColor(
                        mContext.getColor(R.color.color_FFFFFF)
                    )
                    holder.ivCover.setImageResource(R.mipmap.download_wait)
                }
            }
        } else {
            ActivityLauncher.startOfflineVideo(
                mContext, VodClipPlayerActivity::class.java, clickVideo
            )
        }
    }

    /**
     * Removes only the last occurrence of the holder, so a holder added twice would still be
     * counted once more.
     */
    private fun removeOldItems(holder: ViewHolder) {
        val index = vhList.lastIndexOf(holder)
        if (index != -1) {
            vhList.removeAt(index)
        }
    }

    /**
     * A row with a null qualityName is not restarted, even though handleOperate has already shown
     * it as waiting. Otherwise startDownload runs in a new GlobalScope coroutine with what = 0.
     */
    private suspend fun resetDownload(downloadInfo: VideoInfo) {
        val quality = downloadInfo.qualityName
        if (quality != null) {
            GlobalScope.launch {
                startDownload(
                    downloadInfo.assetId,
                    downloadInfo.videoName,
                    downloadInfo.episodeName,
                    downloadInfo.posterUrl,
                    downloadInfo.seasonId,
                    downloadInfo.contentId,
                    0,
                    quality,
                    downloadInfo.playTracks,
                    downloadInfo.playSort,
                    downloadInfo.elementInfo
                )
            }
        }
    }

    private fun sendNotifyMsg() {
        // 通知已选择的数量
        val message = Message()
        // The number of selected holders, taken after the current change.
        message.obj = vhList.size
        message.what = 105
        mMainHandler.sendMessage(message)
    }

    private fun changeSelectedState(holder: ViewHolder) {
        // The icon comes from isSelectAll, not from whether this holder is in vhList.
        // handleOperate sets isSelectAll just before calling this so that the two agree.
        val drawableId = if (isSelectAll) {
            R.mipmap.favorite_selected
        } else {
            R.mipmap.favorite_un_selected
        }
        holder.ivSelectState.setBackgroundResource(drawableId)
    }

    /***
     * 是否显示下载的多选框
     * @param viewHolder ViewHolder
     */
    private fun showCheckBox(viewHolder: ViewHolder) {
        // Unlike changeSelectedState, this uses real membership in vhList, so a rebind always
        // shows whether the holder is selected.
        if (isSelectMode) {
            viewHolder.ivSelectState.setBackgroundResource(
                if (vhList.contains(viewHolder)) R.mipmap.favorite_selected else R.mipmap.favorite_un_selected
            )
            ViewVisibility.show(viewHolder.ivSelectState)
        } else {
            ViewVisibility.hide(viewHolder.ivSelectState)
        }
    }

    override fun getItemCount(): Int {
        return data.size
    }

    /**
     * Init runs after the property initializers above, so data already exists when list is copied
     * into it.
     */
    init {
        this.mobileNetworkPlayAble = mobileNetworkPlayAble
        data.addAll(list)
    }

    private suspend fun startDownload(
        contentId: String,
        programName: String,
        episodeName: String?,
        ImgUrl: String,
        seasonAssetId: String,
        query: String,
        what: Int,
        quality: String,
        playTrack: String?,
        playSort: String?,
        episodeAssetId: String
    ) {
        // The whole request runs on the IO dispatcher. If playAuth returns null or a non-zero
        // resultCode, nothing is started and nothing is reported.
        withContext(Dispatchers.IO) {
            val playAuthObj = APIXMediaPlay().playAuth(contentId, "vod", "")
            if (playAuthObj != null && playAuthObj.resultCode == 0) {
                // downloadWhat ends as the last index whose qualityName equals quality, or stays
                // at what if none match. For example, names [SD, HD, HD] with quality HD give 2.
                var downloadWhat = what
                var list = playAuthObj.playUrlList
                list?.let {
                    for (i in it.indices) {
                        val itemQuality = it[i].qualityName
                        if (itemQuality == quality) {
                            downloadWhat = i
                        }
                    }
                }

                val downloadInfo = DownloadInfoHelper.createDownloadInfo(
                    contentId, playAuthObj, programName, episodeName, ImgUrl,
                    seasonAssetId, query, downloadWhat, quality, playTrack, playSort, episodeAssetId
                )
                val context = mContext
                DownloadInfoHelper.startServiceDownload(downloadInfo, context)
            }
        }
    }

    /**
     * Returns the constructor list, which updateAdapter does not replace.
     */
    fun getVideoList(): List<VideoInfo> {
        return list
    }

    /**
     * 返回选择项
     * @return list 数组
     */
    fun getSelectVideo(): ArrayList<VideoInfo> {
        val videoInfoList = ArrayList<VideoInfo>()
        // Rows come back in the order the holders were selected.
        vhList.forEach { viewHolder ->
            // Each selected holder is mapped to the row recorded when it was selected. Holders
            // with no recorded row add nothing.
            selectedRows[viewHolder]?.let { videoInfoList.add(it) }
        }
        return videoInfoList
    }

    /***
     * 绑定下载项的显示和点击事件
     * @param holder ViewHolder
     * @param position position
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val info = data[position]
        // The percent is truncated, not rounded, so 42.7 shows a progress of 42 and the text
        // "42%".
        holder.progressBar.progress = info.percent.toInt()
        holder.tvPercent.text = info.percent.toInt().toString() + "%"
        // A null or empty episodeName falls back to videoName.
        val title = if (info.episodeName.isNullOrEmpty()) info.videoName else info.episodeName
        holder.tvTitle.text = title
        ImageLoader.getInstance().loadImageWithResource(
            holder.ivPoster, info.posterUrl, R.drawable.default_hor_poster, mContext
        )
        // Holders are recycled, so the episode count and cover are reset here before each state
        // decides its own look.
        ViewVisibility.hide(holder.episodeCount)
        ViewVisibility.show(holder.ivCover)
        when (info.state) {
            0 -> {
                holder.ivCover.setImageResource(R.mipmap.download_wait)
                holder.tvDownloadState.setText(R.string.download_waiting)
                holder.tvDownloadState.setTextColor(
                    mContext.getColor(R.color.color_FFFFFF)
                )
            }

            1 -> {
                holder.ivCover.setImageResource(R.mipmap.download_continue)
                holder.tvDownloadState.setText(R.string.download_pause)
                holder.tvDownloadState.setTextColor(
                    mContext.getColor(R.color.color_FFFFFF)
                )
            }

            2 -> {
                holder.ivCover.setImageResource(R.mipmap.download_pause)
                holder.tvDownloadState.setText(R.string.download_downloading)
                holder.tvDownloadState.setTextColor(
                    mContext.getColor(R.color.color_FFFFFF)
                )
            }

            3 -> {
                // State 3 writes 100 into percent on the shared VideoInfo, so the completed branch
                // below and later taps treat the row as finished.
                info.percent = 100.0f
            }

            4 -> {
                holder.ivCover.setImageResource(R.mipmap.download_fail)
                holder.tvDownloadState.setText(R.string.download_fail)
                holder.tvDownloadState.setTextColor(
                    mContext.getColor(R.color.color_44c2d2)
                )
            }
        }
        // A negative percent overrides whatever the state set and shows the failure look.
        if (info.percent.toInt() < 0) {
            holder.ivCover.setImageResource(R.mipmap.download_fail)
            holder.tvDownloadState.text = mContext.getString(R.string.download_fail)
            holder.tvDownloadState.setTextColor(
                mContext.getColor(R.color.color_44c2d2)
            )
        }
        // Finished rows hide progress views and show pvPlay. The cover stays visible only for
        // group rows outside selector mode.
        if (info.percent == 100.0f || info.state == 3) {
            if (info.parentId!!.isEmpty() || isSelector) {
                ViewVisibility.hide(holder.ivCover)
            } else {
                ViewVisibility.show(holder.ivCover)
            }
            ViewVisibility.hide(holder.llCoverContainer)
            ViewVisibility.hide(holder.progressBar)
            ViewVisibility.hide(holder.tvDownloadState)
            ViewVisibility.hide(holder.tvPercent)
            ViewVisibility.show(holder.pvPlay)
        } else {
            ViewVisibility.show(holder.ivCover)
            ViewVisibility.show(holder.llCoverContainer)
            ViewVisibility.show(holder.progressBar)
            ViewVisibility.show(holder.tvDownloadState)
            ViewVisibility.show(holder.tvPercent)
            ViewVisibility.hide(holder.pvPlay)
        }
        // Group rows override everything above. Their title is the videoName, and the episode
        // count is the number of stored VideoInfo rows sharing this contentId.
        if (info.parentId!!.isNotEmpty() && !isSelector) {
            ViewVisibility.show(holder.ivCover)
            ViewVisibility.show(holder.episodeCount)
            holder.tvTitle.text = info.videoName
            var isDownloadFlag = false
            // A LitePal database query runs on every bind of a group row, on the thread that binds
            // the row.
            val downloadAll = LitePal.where("contentid=?", info.contentId).find(
                VideoInfo::class.java
            )
            for (psVideoInfo in downloadAll) {
                if (psVideoInfo.state == 4) {
                    isDownloadFlag = true
                    holder.ivCover.setImageResource(R.mipmap.download_fail)
                    holder.tvDownloadState.setText(R.string.download_fail)
                    holder.tvDownloadState.setTextColor(
                        mContext.getColor(R.color.color_44c2d2)
                    )
                    break
                }
            }
            if (!isDownloadFlag) {
                ViewVisibility.hide(holder.tvDownloadState)
            }
            holder.episodeCount.text = downloadAll.size.toString()
            // Any failure icon set in the loop is replaced by download_episode, while the failure
            // text stays visible.
            holder.ivCover.setImageResource(R.mipmap.download_episode)
            ViewVisibility.hide(holder.pvPlay)
            ViewVisibility.hide(holder.tvPercent)
            ViewVisibility.hide(holder.progressBar)
        }
        showCheckBox(holder)
        // Listeners are set again on every bind so that they capture this position's info and not
        // a stale row from a recycled holder.
        holder.pvPlay.setOnClickListener { v -> jumpPlay(info, v) }
        holder.rrlLayout.setOnClickListener { v -> handleOperate(holder, info, v) }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view =
            LayoutInflater.from(mContext).inflate(R.layout.item_download, parent, false)
        val vh = ViewHolder(view)
        // This listener is replaced in onBindViewHolder before the row can be tapped.
        vh.rrlLayout.setOnClickListener(this)
        listAll.add(vh)
        return vh
    }

    /**
     * Looks up each child view of item_download once, when the holder is created.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var rrlLayout: View = itemView.findViewById(R.id.ll_downloads_item)
        var ivSelectState: ImageView = itemView.findViewById(R.id.checkbox)
        var ivPoster: RoundedImageView = itemView.findViewById(R.id.download_poster)
        var llCoverContainer: View = itemView.findViewById(R.id.cover_container)
        var layoutCover: View = itemView.findViewById(R.id.layout_cover)
        var ivCover: ImageView = itemView.findViewById(R.id.poster_cover)
        var episodeCount: TextView = itemView.findViewById(R.id.episode_count)
        var progressBar: ProgressBar = itemView.findViewById(R.id.progress_bar)
        var tvTitle: TextView = itemView.findViewById(R.id.tv_title)
        var tvDownloadState: TextView = itemView.findViewById(R.id.download_state)
        var tvPercent: TextView = itemView.findViewById(R.id.percent)
        var pvPlay: TextView = itemView.findViewById(R.id.play)
    }

    /**
     * Row taps go to the listener set in onBindViewHolder instead.
     */
    override fun onClick(v: View) {}

    /**
     * 更新界面
     * @param newList List<VideoInfo>
     */
    fun updateAdapter(newList: List<VideoInfo>) {
        // The selection is left as it is, so selected holders may now show different rows.
        data.clear()
        data.addAll(newList)
        notifyDataSetChanged()
    }

    /***
     * 调整选择的回调
     */
    fun selectAll() {
        // The first call always ends with isSelectAll true, so the icons switch to selected
        // whatever the starting value was. isAllSelectFlag follows isSelectAll and decides
        // whether holders are added or the selection stays empty.
        isSelectAll = !isSelectAll
        if (isFirst) {
            isFirst = false
            isSelectAll = true
        }
        clearSelect()
        isAllSelectFlag = isSelectAll
        if (isAllSelectFlag) {
            // Every holder ever created is selected. A holder whose position is outside data, such
            // as an unbound one at -1, is counted but adds no row to getSelectVideo.
            vhList.addAll(listAll)
            listAll.forEach { holder ->
                val position = holder.position
                if (position in data.indices) {
                    selectedRows[holder] = data[position]
                }
            }
        }
        listAll.forEach { holder ->
            changeSelectedState(holder)
        }
        // Payload 1 is passed, but only the two-argument onBindViewHolder is overridden, so each
        // row is fully rebound and showCheckBox redraws its checkbox.
        notifyItemRangeChanged(0, data.size, 1)
        sendNotifyMsg()
    }

    /**
     * 设置编辑状态
     * @param isSelectMode
     */
    fun updateSelectState(isSelectMode: Boolean) {
        // Rebinding every row shows or hides the checkboxes. Leaving selection mode also empties
        // the selection and sends a count of 0.
        this.isSelectMode = isSelectMode
        notifyItemRangeChanged(0, data.size, 1)
        if (!isSelectMode) {
            isSelectAll = false
            clearSelect()
            sendNotifyMsg()
        }
    }
}
