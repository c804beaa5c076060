package com.ralvivo.pad.android.download

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.exoplayer2.offline.Download
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.auth.AuthViewModel
import com.tellato.xmedia.acpi.APIXMediaProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.litepal.LitePal
import org.robolectric.shadows.ShadowDialog
import testing.AppState
import testing.FreshApp

/** D9 on the downloads screen: what the last offline-rights check stored decides what it shows. */
class DownloadRightsScreenTest : FreshApp() {

    private fun checkRights(host: DownloadHost) {
        val job = AuthViewModel().offlineDownloadAuth()
        host.await { job.isCompleted }
    }

    /** D9: never rented: the rental prompt shows over the list and its button closes the screen. */
    @Test
    fun noRightShowsRentalPrompt() {
        val host = DownloadHost()
        AppState.signInNew(SERVER)
        checkRights(host)
        val screen = DownloadHost.openDownloads()
        val prompt = ShadowDialog.getLatestDialog()
        assertEquals(screen.getString(R.string.rental_content), prompt.findViewById<TextView>(R.id.tv_message).text)
        prompt.findViewById<View>(R.id.sure).performClick()
        assertTrue(screen.isFinishing)
    }

    /** D9: a right that ran out shows the expired prompt; one out past the keep time wipes every download. */
    @Test
    fun expiredRightPromptsThenWipes() {
        val host = DownloadHost()
        AppState.signIn()
        DownloadHost.online()
        SERVER.server().markPaid(APIXMediaProduct().purchase("premium", "", "", "ralvivo", "").orderId)
        val film = host.start("m3", "Blue Steppe", "", "m3")
        host.await { host.state(film) == Download.STATE_COMPLETED }

        SERVER.server().passTime(31 * 86_400_000L)
        checkRights(host)
        val screen = DownloadHost.openDownloads()
        assertEquals(screen.getString(R.string.download_expire_start),
            ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tv_message).text)

        SERVER.server().passTime(7 * 86_400_000L)
        checkRights(host)
        val wiped = DownloadHost.openDownloads()
        host.await { host.state(film) == null }
        assertNull(LitePal.where("assetid=?", "m3").findFirst(VideoInfo::class.java))
        assertNull(wiped.findViewById<RecyclerView>(R.id.downloads_rv_content).adapter)
    }
}
