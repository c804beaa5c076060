/*
 * Lists quality names and marks the row at selectedIndex as selected. The starting index comes
 * from the constructor, and setSelectedIndex redraws every row.
 */
package com.ralvivo.pad.android.adapter

import android.view.View
import android.widget.TextView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.ralvivo.pad.android.R
import com.tellato.xmedia.elements.ElementPlayInfo

class DownloadQualityAdapter : BaseQuickAdapter<ElementPlayInfo, BaseViewHolder> {

    private var selectedIndex: Int = -1
    private val showDownloadIcon: Boolean

    constructor(
        layoutResId: Int,
        data: MutableList<ElementPlayInfo>?,
        showDownloadIcon: Boolean,
        selectedIndex: Int
    ) : super(layoutResId, data) {
        this.showDownloadIcon = showDownloadIcon
        this.selectedIndex = selectedIndex
    }

    override fun convert(holder: BaseViewHolder, item: ElementPlayInfo) {
        holder.setText(R.id.quality_name, item.qualityName)

        val adapterPosition = holder.adapterPosition
        val isSelected = selectedIndex == adapterPosition

        // Only when showDownloadIcon is false does this adapter set the icon, showing it on the
        // selected row alone; otherwise the icon stays as the layout defines it.
        if (!showDownloadIcon) {
            holder.getView<TextView>(R.id.quality_name).isSelected = isSelected

            // 显示或隐藏下载状态图标
            val downloadIcon = holder.getView<View>(R.id.download_icon_state)
            downloadIcon.visibility = if (isSelected) View.VISIBLE else View.GONE
            downloadIcon.isSelected = isSelected
        } else {
            holder.getView<TextView>(R.id.quality_name).isSelected = isSelected
        }

    }

    /**
     * An index with no matching row, such as -1, leaves every row unselected.
     */
    fun setSelectedIndex(index: Int) {
        this.selectedIndex = index
        notifyDataSetChanged()
    }
}
