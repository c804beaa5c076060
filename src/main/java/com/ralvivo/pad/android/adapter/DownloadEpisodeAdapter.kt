/*
 * Lists episodes by a 1-based number and shows a download tag for each row from a map of state
 * codes keyed by adapter position. updateStates merges states from a VideoInfo map and redraws all
 * rows. selectItem and setItemState each change one entry and redraw only the affected rows. The
 * selected row highlights its number and also its tag, unless its state is 3.
 */
package com.ralvivo.pad.android.adapter

import android.widget.ImageView
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.download.VideoInfo
import com.tellato.xmedia.elements.ElementEpisodeInfo

class DownloadEpisodeAdapter :
    BaseQuickAdapter<ElementEpisodeInfo, BaseViewHolder> {

    private var selectedPosition = -1
    private var previousPosition = -1
    /**
     * Keyed by adapter position, not by episode; entries stay until they are overwritten.
     */
    private val stateMap = mutableMapOf<Int, Int>()

    constructor(
        layoutResId: Int,
        data: MutableList<ElementEpisodeInfo>?
    ) : super(layoutResId, data)

    /**
     * Keys not present in videoMap keep their earlier state.
     */
    fun updateStates(videoMap: MutableMap<Int, VideoInfo>) {
        videoMap.forEach { (index, videoInfo) ->
            stateMap[index] = videoInfo.state
        }
        notifyDataSetChanged()
    }

    fun selectItem(position: Int, state: Int) {
        // Keeping the old position lets both rows redraw: moving the selection from 2 to 5
        // refreshes rows 2 and 5 only.
        previousPosition = selectedPosition
        selectedPosition = position
        stateMap[position] = state
        if (previousPosition != -1) {
            notifyItemChanged(previousPosition)
        }
        if (position != -1) {
            notifyItemChanged(position)
        }
    }

    override fun convert(holder: BaseViewHolder, item: ElementEpisodeInfo) {
        val adapterPosition = holder.adapterPosition
        // Position 0 is shown as 1.
        holder.setText(R.id.number, "${adapterPosition + 1}")

        val isSelected = holder.adapterPosition == selectedPosition
        holder.getView<TextView>(R.id.number).isSelected = isSelected
        val downloadIcon = holder.getView<ImageView>(R.id.download_icon_state)
        var showDownload = true

        // States 0 and 2 share the downloading tag; a position with no entry, or with any other
        // code, shows no icon.
        when (stateMap[holder.adapterPosition]) {
            2, 0 -> {
                downloadIcon.setImageResource(R.drawable.vod_download_tag_downloading_selector)
            }

            1 -> {
                downloadIcon.setImageResource(R.drawable.vod_download_tag_pause_selector)
            }

            3 -> {
                downloadIcon.setImageResource(R.mipmap.vod_download_tag_complete)
                showDownload = false
            }

            else -> {
                downloadIcon.setImageDrawable(null)
            }
        }

        // A state-3 row keeps its complete tag unselected even while the row itself is selected.
        downloadIcon.isSelected = isSelected && showDownload
    }

    fun setItemState(position: Int, state: Int) {
        stateMap[position] = state
        if (position != -1) {
            notifyItemChanged(position)
        }
    }
}
