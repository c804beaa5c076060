/*
 * Tests the downloads screen's bulk controls: pausing and resuming every download from the operate
 * button, and selecting and deleting every row. Each test builds a DownloadHost, which clears the
 * download managers and the stored VideoInfo rows, then signs in and starts downloads by the
 * drawer's path. It opens DownloadActivity and drives it by clicks. DownloadHost.await keeps
 * delivering service commands and running the main looper until the tracker, the LitePal rows or
 * the test server reach the expected state.
 */
package com.ralvivo.pad.android.download

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import com.ralvivo.pad.android.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import com.tellato.xmedia.acpi.APIXMediaProduct
import org.litepal.LitePal
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import testing.AppState
import testing.FreshApp

/** D5 pause / resume all, D6 select and delete. */
class DownloadsManageTest : FreshApp() {

    /** Confirms the mobile-data prompt that pause/resume all shows off Wi-Fi. */
    private fun confirmOnMobileData(screen: DownloadActivity) {
        // The click only raises a prompt here; the pause or resume runs once the prompt's sure
        // button is pressed.
        screen.findViewById<View>(R.id.operate).performClick()
        val prompt = ShadowDialog.getLatestDialog()
        // Checking the message makes the test fail if some other dialog is the latest one.
        assertEquals(screen.getString(R.string.download_without_wifi), prompt.findViewById<TextView>(R.id.tv_message).text)
        prompt.findViewById<View>(R.id.sure).performClick()
    }

    /** D5: off Wi-Fi, after the prompt, all downloads are stopped, then resumed; the screen stays. */
    @Test
    fun pauseAndResumeAllOnMobileData() {
        val host = DownloadHost()
        AppState.signIn()
        val url = host.start("m3", "Blue Steppe", "", "m3")
        // Without online() the download manager lacks validated internet, so the download stays
        // queued and gives a steady state to pause from.
        host.await { host.state(url) == Download.STATE_QUEUED }
        val screen = DownloadHost.openDownloads()

        confirmOnMobileData(screen)
        // The same button toggles: the first confirmation moves the download from queued to
        // stopped, the second back to queued.
        host.await { host.state(url) == Download.STATE_STOPPED }
        confirmOnMobileData(screen)
        host.await { host.state(url) == Download.STATE_QUEUED }
        assertFalse(screen.isFinishing)
    }

    /** D6: everything selected and deleted: rows, stored and server records and downloads go. */
    @Test
    fun selectAllAndDelete() {
        val host = DownloadHost()
        AppState.signIn()
        // The purchase is marked paid on the server before any download starts.
        SERVER.server().markPaid(APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId)
        val film = host.filmAndFailedEpisode()
        // Starting the film has already made a server record for m3 with progress "0", which the
        // delete must remove.
        assertEquals("0", SERVER.server().downloadProgress("demo@media-portal.example", "m3"))
        val screen = DownloadHost.openDownloads()
        val grid = screen.findViewById<RecyclerView>(R.id.downloads_rv_content)
        // Laying out the grid creates the row views that selection and delete act on.
        DownloadHost.rows(grid, 1280)

        screen.findViewById<View>(R.id.cancel).performClick()
        screen.findViewById<View>(R.id.downloads_all).performClick()
        ShadowLooper.idleMainLooper()
        // Two rows: the finished film and the series row of the failed episode, so a failed
        // download is selected and deleted too.
        assertEquals("Delete(2)", screen.findViewById<TextView>(R.id.downloads_delete).text)
        screen.findViewById<View>(R.id.downloads_delete).performClick()

        // Deletion goes through the download service, so the test waits for both the LitePal rows
        // and the tracker entry to go.
        host.await { LitePal.findAll(VideoInfo::class.java).isEmpty() && host.state(film) == null }
        // The server's progress record for m3 is awaited separately.
        host.await { SERVER.server().downloadProgress("demo@media-portal.example", "m3") == null }
        assertEquals(0, grid.adapter!!.itemCount)
        // With no rows left, the empty-state view shows.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.downloads_clear_normal).visibility)
    }
}
