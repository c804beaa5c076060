package com.ralvivo.pad.android.download

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import com.google.android.exoplayer2.offline.Download
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.activity.SelectPackageActivity
import com.ralvivo.pad.android.activity.VodDetailsActivity
import com.tellato.xmedia.acpi.APIXMediaProduct
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import testing.AppState
import testing.FreshApp
import testing.Screens

/** D1 offline-download drawer, D2 download quality, D3 episodes or the video, on the VOD page. */
class DownloadDrawerTest : FreshApp() {

    private fun page(contentId: String): VodDetailsActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), VodDetailsActivity::class.java).putExtra("contentId", contentId)
        return Robolectric.buildActivity(VodDetailsActivity::class.java, intent).setup().get().also { Screens.settle() }
    }

    private fun rows(page: VodDetailsActivity, list: Int) = DownloadHost.rows(page.findViewById(list), 360)

    private fun episode(page: VodDetailsActivity, number: String) =
        rows(page, R.id.recycler_view_episode).first { it.findViewById<TextView>(R.id.number).text == number }

    private fun drawerOpen(page: VodDetailsActivity) = page.findViewById<DrawerLayout>(R.id.root_view).isDrawerOpen(GravityCompat.END)

    /** The premium plan, which carries offline downloads, bought and paid. */
    private fun rentOfflineDownloads() =
        SERVER.server().markPaid(APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId)

    /** Confirms the rental prompt and returns the package choice it opens. */
    private fun rent(page: VodDetailsActivity): Intent {
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals(page.getString(R.string.rental_content), prompt.findViewById<TextView>(R.id.message).text)
        prompt.findViewById<View>(R.id.sure).performClick()
        val choice = shadowOf(page).nextStartedActivityForResult
        assertEquals(86, choice.requestCode)
        assertEquals("offlineDownload", choice.intent.getStringExtra("type"))
        return choice.intent
    }

    /** D1: without the offline right the download button asks to rent it; once paid it opens the drawer. */
    @Test
    fun downloadButtonRentsThenOpensDrawer() {
        AppState.signInNew(SERVER)
        val page = page("m3")
        page.findViewById<View>(R.id.player_download).performClick()
        val choice = rent(page)

        rentOfflineDownloads()
        shadowOf(page).receiveResult(choice, Activity.RESULT_OK, Intent().putExtra(SelectPackageActivity.payStateKey, true))
        page.findViewById<View>(R.id.player_download).performClick()
        Screens.pass(Duration.ofMillis(500))
        assertTrue(drawerOpen(page))
    }

    /** D2, D3: in the drawer the single video's quality starts its download, which runs to the end. */
    @Test
    fun qualityStartsTheVideoDownload() {
        val host = DownloadHost()
        AppState.signIn()
        DownloadHost.online()
        rentOfflineDownloads()
        val page = page("m3")
        page.findViewById<View>(R.id.player_download).performClick()
        val qualities = rows(page, R.id.recycler_view_quality)
        assertEquals(listOf("720P"), qualities.map { it.findViewById<TextView>(R.id.quality_name).text.toString() })
        qualities[0].performClick()

        fun row() = LitePal.where("assetid=?", "m3").findFirst(VideoInfo::class.java)
        host.await { row()?.let { host.state(it.key) } == Download.STATE_COMPLETED }
        assertEquals(listOf("Blue Steppe", "m3", "720P"), listOf(row()!!.videoName, row()!!.seasonId, row()!!.qualityName))
    }

    /** D3: an episode's taps queue, stop and resume its download, which ends under its series. */
    @Test
    fun episodeTapsQueueStopAndResume() {
        val host = DownloadHost()
        AppState.signIn()
        rentOfflineDownloads()
        val page = page("s1")
        page.findViewById<View>(R.id.player_download).performClick()
        fun state() = LitePal.where("assetid=?", "s1e2").findFirst(VideoInfo::class.java)?.let { host.state(it.key) }

        episode(page, "2").performClick()
        host.await { state() == Download.STATE_QUEUED }
        episode(page, "2").performClick()
        host.await { state() == Download.STATE_STOPPED }
        episode(page, "2").performClick()
        host.await { state() == Download.STATE_QUEUED }
        DownloadHost.online()
        host.await { state() == Download.STATE_COMPLETED }
        val row = LitePal.where("assetid=?", "s1e2").findFirst(VideoInfo::class.java)!!
        assertEquals(listOf("s1", "Rain", "City Lights"), listOf(row.parentId, row.episodeName, row.videoName))
    }

    /** D3: a locked episode asks to rent, then opens the package choice for the series' offline downloads. */
    @Test
    fun lockedEpisodeLeadsToRental() {
        AppState.signInNew(SERVER)
        val page = page("s1")
        // The offline right (premium) unlocks every stand-in title, so the drawer is opened as the
        // download button opens it for a right held with the series still locked.
        page.openSidePanel()
        episode(page, "3").performClick()
        assertEquals("s1", rent(page).getStringExtra("contentId"))
    }
}
