/*
 * Binds each TVodListData.Content row through data binding, passing the layout both the item and
 * the level. setLevel does not refresh rows, so it has to be called before the list is set, as
 * CinemaFragment does.
 */
package com.ralvivo.pad.android.adapter

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.viewholder.BaseDataBindingHolder
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.auth.TVodListData
import databinding.ItemVooCinemaBinding

class CinemaAdapter: BaseQuickAdapter<TVodListData.Content, BaseDataBindingHolder<ItemVooCinemaBinding>>(R.layout.item_voo_cinema, null) {

    private var level = 1

    override fun convert(holder: BaseDataBindingHolder<ItemVooCinemaBinding>, item: TVodListData.Content) {
        val binding = holder.dataBinding
        binding?.item = item
        binding?.level = this.level
        binding?.executePendingBindings()
    }

    fun setLevel(value: Int) {
        level = value
    }
}
