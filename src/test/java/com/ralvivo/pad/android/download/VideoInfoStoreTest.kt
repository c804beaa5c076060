package com.ralvivo.pad.android.download

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.litepal.LitePal
import org.robolectric.RobolectricTestRunner

/** D3: the VideoInfo row of a download is written and read back through LitePal, as DownloadInfoHelper does. */
@RunWith(RobolectricTestRunner::class)
class VideoInfoStoreTest {

    @Test
    fun rowIsFoundByAssetIdAndKeyAndUpdatedInPlace() {
        val video = VideoInfo(assetId = "a1", key = "https://cdn.example/a1.mpd", videoName = "Film",
                encryptionType = "drm", percent = 42.5f, state = 2)
        video.save()

        val stored = LitePal.where("assetid=?", "a1").findFirst(VideoInfo::class.java)
        assertEquals(video, stored)
        assertEquals(stored, LitePal.where("key=?", "https://cdn.example/a1.mpd").findFirst(VideoInfo::class.java))

        // The licence step changes the stored row and saves it again: still one row for the asset.
        stored!!.drmKey = "key-set-1"
        stored.save()
        val rows = LitePal.where("assetid=?", "a1").find(VideoInfo::class.java)
        assertEquals(listOf("key-set-1"), rows.map { it.drmKey })

        rows[0].delete()
        assertNull(LitePal.where("assetid=?", "a1").findFirst(VideoInfo::class.java))
    }
}
