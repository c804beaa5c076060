package com.ralvivo.pad.android.download

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import com.google.android.exoplayer2.offline.Download
import org.junit.Assert.assertEquals
import org.junit.Test
import org.litepal.LitePal
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import testing.AppState
import testing.FreshApp

/** D12 download engine and D11 download service notifications. */
class DownloadEngineTest : FreshApp() {

    /** D12, D11: a title is downloaded to the end; its row is kept and a "title-quality" notice opens the downloads. */
    @Test
    fun downloadCompletesWithNotice() {
        val host = DownloadHost()
        AppState.signIn()
        DownloadHost.online()
        val url = host.start("m3", "Blue Steppe", "", "m3")
        host.await { host.state(url) == Download.STATE_COMPLETED }

        val row = LitePal.where("assetid=?", "m3").findFirst(VideoInfo::class.java)!!
        assertEquals(url, row.key)
        assertEquals("720P", row.qualityName)
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val notice = shadowOf(manager).getNotification(2)
        assertEquals("Blue Steppe-720P", notice.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString())
        assertEquals(DownloadActivity::class.java.name, shadowOf(notice.contentIntent).savedIntent.component!!.className)
    }
}
