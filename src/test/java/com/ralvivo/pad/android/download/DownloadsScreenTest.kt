/*
 * Tests the downloads grid and what tapping its rows does, with downloads made through
 * DownloadHost. Episodes of a series appear under one row with the series title; tapping it starts
 * DownloadActivity again, for result, with an intent for that series' episodes, which the test
 * opens with openDownloads. A finished row starts VodClipPlayerActivity with the download's play
 * URL, the Play button opens the title by content ID, and a failed episode only shows an error
 * toast.
 */
package com.ralvivo.pad.android.download

import android.view.View
import android.widget.TextView
import com.ralvivo.pad.android.R
import com.google.android.exoplayer2.offline.Download
import com.ralvivo.pad.android.activity.VodClipPlayerActivity
import com.ralvivo.pad.android.player.vod.VodClipVideoView
import com.google.gson.Gson
import com.tellato.xmedia.acpi.APIXMediaProduct
import com.tellato.xmedia.acpi.APIXMediaVod
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import testing.AppState
import testing.FreshApp
import testing.Screens

/** D4 downloads screen, D7 series episode list, D8 row actions, D10 offline playback. */
class DownloadsScreenTest : FreshApp() {

    /**
     * Rows are laid out afresh at each call so they match the adapter's latest data; first throws,
     * failing the test, when no row has that title.
     */
    private fun row(activity: DownloadActivity, title: String) =
        DownloadHost.rows(activity.findViewById(R.id.downloads_rv_content), 1280)
            .first { it.findViewById<TextView>(R.id.tv_title).text == title }

    /** D4, D7, D8: finished title and grouped series; a finished row plays offline, Play opens the title, the series row its episodes. */
    @Test
    fun gridOfDownloadsAndRowActions() {
        val host = DownloadHost()
        // The film is now completed and the episode has failed, with one toast already shown for
        // that failure.
        val film = host.filmAndFailedEpisode()
        val screen = DownloadHost.openDownloads()
        val texts = Screens.texts(screen.window.decorView)
        assertTrue(texts.toString(), texts.containsAll(listOf("Blue Steppe", "City Lights", "1")))
        // device_memory must show a size ending in GB.
        assertTrue(screen.findViewById<TextView>(R.id.device_memory).text.endsWith("GB"))

        // Tapping a finished row plays it offline: the intent carries the play URL that start
        // returned, as offline_video_info.
        row(screen, "Blue Steppe").performClick()
        val offline = shadowOf(screen).nextStartedActivity
        assertEquals(VodClipPlayerActivity::class.java.name, offline.component!!.className)
        assertEquals(film, offline.getStringExtra("offline_video_info"))
        // The Play button instead opens the title online by its content ID.
        row(screen, "Blue Steppe").findViewById<View>(R.id.play).performClick()
        assertEquals("m3", shadowOf(screen).nextStartedActivity.getStringExtra("contentId"))

        row(screen, "City Lights").performClick()
        // The series row starts its episode list for result, with request code 1001, not as a
        // plain start.
        val episodes = shadowOf(screen).nextStartedActivityForResult
        assertEquals(1001, episodes.requestCode)
        // The episode list is the same activity, built from the recorded intent.
        val list = DownloadHost.openDownloads(episodes.intent)
        assertTrue(Screens.texts(list.window.decorView).containsAll(listOf("Opening Night", "Failed")))

        row(list, "Opening Night").performClick()
        // Tapping the failed episode adds a second toast, the first being the one from
        // filmAndFailedEpisode.
        host.await { ShadowToast.shownToastCount() == 2 }
        assertEquals(list.getString(R.string.download_start_error), ShadowToast.getTextOfLatestToast())
    }

    /** D7, D10: a series' first episode, finished while the list shows it as the series row, keeps its name in the episode list and offline. */
    @Test
    fun seriesRowKeepsItsEpisodeName() {
        val host = DownloadHost()
        AppState.signIn()
        SERVER.server().markPaid(APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId)
        // The series detail goes in as elementInfo, so the stored row holds the series data next
        // to its episode name, Rain.
        host.start("s1e2", "City Lights", "Rain", "s1", Gson().toJson(APIXMediaVod().queryContentDetailInfo("s1").contentInfo))
        // The screen opens while the download is still queued; online() comes only after, so the
        // episode finishes while the list already shows it as the series row.
        val screen = DownloadHost.openDownloads()
        DownloadHost.online()
        // Completion is read from the stored VideoInfo row rather than from the tracker.
        host.await { LitePal.where("assetid=?", "s1e2").findFirst(VideoInfo::class.java)!!.state == Download.STATE_COMPLETED }

        row(screen, "City Lights").performClick()
        val list = DownloadHost.openDownloads(shadowOf(screen).nextStartedActivityForResult.intent)
        // Rain must be listed in the episode list, and the player built from its click must show
        // it as its title.
        row(list, "Rain").performClick()
        val clip = Robolectric.buildActivity(VodClipPlayerActivity::class.java, shadowOf(list).nextStartedActivity).setup().get()
        assertEquals("Rain", clip.findViewById<VodClipVideoView>(R.id.clip_video_player).title)
    }
}
