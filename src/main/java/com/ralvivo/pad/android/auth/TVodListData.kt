/*
 * Models a result with a code, a description and a list of content entries carrying ids, names,
 * posters, price and validity times. Every property has a default, so both classes can be built
 * with no arguments.
 */
package com.ralvivo.pad.android.auth

import androidx.annotation.Keep

@Keep
class TVodListData(
    val contents: List<Content> = emptyList(),
    val description: String = "",
    val resultCode: Int = 0
) {
    /**
     * Each entry's fields are plain strings or ints, with empty-string or zero defaults for any
     * missing value.
     */
    @Keep
    class Content(
        val assetId: String = "",
        val assetName: String = "",
        val contentId: String = "",
        val contentName: String = "",
        val description: String = "",
        val effectiveTime: String = "",
        val expiredTime: String = "",
        val parentPoster: String = "",
        val parentVPoster: String = "",
        val poster: String = "",
        val price: String = "",
        val sort: Int = 0,
        val total: Int = 0,
        val type: String = "",
        val unit: String = "",
        val vposter: String = ""
    )
}
