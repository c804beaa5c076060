package com.ralvivo.pad.android.download

import android.view.View
import android.widget.TextView
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.activity.VodClipPlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.FreshApp
import testing.Screens

/** D4 downloads screen, D7 series episode list, D8 row actions. */
class DownloadsScreenTest : FreshApp() {

    private fun row(activity: DownloadActivity, title: String) =
        DownloadHost.rows(activity.findViewById(R.id.downloads_rv_content), 1280)
            .first { it.findViewById<TextView>(R.id.tv_title).text == title }

    /** D4, D7, D8: finished title and grouped series; a finished row plays offline, Play opens the title, the series row its episodes. */
    @Test
    fun gridOfDownloadsAndRowActions() {
        val host = DownloadHost()
        val film = host.filmAndFailedEpisode()
        val screen = DownloadHost.openDownloads()
        val texts = Screens.texts(screen.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Blue Steppe", "City Lights", "1")))
        assertTrue(screen.findViewById<TextView>(R.id.device_memory).text.endsWith("GB"))

        row(screen, "Blue Steppe").performClick()
        val offline = shadowOf(screen).nextStartedActivity
        assertEquals(VodClipPlayerActivity::class.java.name, offline.component!!.className)
        assertEquals(film, offline.getStringExtra("offline_video_info"))
        row(screen, "Blue Steppe").findViewById<View>(R.id.play).performClick()
        assertEquals("m3", shadowOf(screen).nextStartedActivity.getStringExtra("contentId"))

        row(screen, "City Lights").performClick()
        val episodes = shadowOf(screen).nextStartedActivityForResult
        assertEquals(1001, episodes.requestCode)
        val list = DownloadHost.openDownloads(episodes.intent)
        assertTrue(Screens.texts(list.window.decorView).containsAll(listOf("Opening Night", "Failed")))

        row(list, "Opening Night").performClick()
        host.await { ShadowToast.shownToastCount() == 2 }
        assertEquals(list.getString(R.string.download_start_error), ShadowToast.getTextOfLatestToast())
    }
}
