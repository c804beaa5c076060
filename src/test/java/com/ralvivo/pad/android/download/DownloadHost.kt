package com.ralvivo.pad.android.download

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import app.download.AppComponents
import app.download.DownloadInfoHelper
import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadService
import com.tellato.xmedia.acpi.APIXMediaPlay
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.junit.Assert.assertTrue
import org.litepal.LitePal
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import testing.AppState

/**
 * The host's part for the download tests: delivers the commands sent to ExoDownloadService to one
 * running service, as the system would, and lets the main looper and the download threads run.
 */
class DownloadHost {
    private var service: ServiceController<ExoDownloadService>? = null
    private var startId = 0

    init {
        // A fresh install for each test: DownloadService keeps its download manager per service class
        // and LitePal its database, each once a process.
        ReflectionHelpers.getStaticField<HashMap<*, *>>(DownloadService::class.java, "downloadManagerHelpers").clear()
        LitePal.deleteAll(VideoInfo::class.java)
    }

    val tracker get() = AppComponents.getInstance().getDownloadTracker()!!

    /** Hands every started ExoDownloadService intent to the service. */
    fun runService() {
        val app = shadowOf(RuntimeEnvironment.getApplication())
        while (true) {
            val intent = app.nextStartedService ?: return
            if (intent.component?.className != ExoDownloadService::class.java.name) continue
            val s = service ?: Robolectric.buildService(ExoDownloadService::class.java, intent).create().also { service = it }
            s.withIntent(intent).startCommand(0, ++startId)
        }
    }

    /** Runs the service, the main looper and the download threads until cond holds (10 s at most). */
    fun await(cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!cond()) {
            assertTrue("timed out " + tracker.getDownloads().values.map { it.state }, System.currentTimeMillis() < end)
            runService()
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS)
            Thread.sleep(20)
        }
    }

    fun state(url: String) = tracker.getDownloads()[Uri.parse(url)]?.state

    /** Starts a download as the drawer does: play auth, then DownloadInfoHelper (with the title's detail as elementInfo). */
    fun start(assetId: String, title: String, episode: String?, seasonId: String, detail: String = "{}"): String {
        val auth = APIXMediaPlay().playAuth(assetId, "vod", "")
        val info = DownloadInfoHelper.createDownloadInfo(assetId, auth, title, episode, "", seasonId, "g-$seasonId",
            0, "", "", "1", detail)
        var done = false
        GlobalScope.launch { DownloadInfoHelper.startServiceDownload(info, RuntimeEnvironment.getApplication()); done = true }
        await { done }
        return info.playUrl
    }

    /** Signed in and online: a finished film (m3) and a failed episode (s1e1, whose stream the stand-in cannot give). */
    fun filmAndFailedEpisode(): String {
        AppState.signIn()
        online()
        val film = start("m3", "Blue Steppe", "", "m3")
        start("s1e1", "City Lights", "Opening Night", "s1")
        await { state(film) == Download.STATE_COMPLETED && ShadowToast.shownToastCount() == 1 }
        return film
    }

    companion object {
        /** Opens the downloads screen (all downloads, or a series' episodes with its intent). */
        fun openDownloads(intent: Intent = Intent(RuntimeEnvironment.getApplication(), DownloadActivity::class.java)): DownloadActivity =
            Robolectric.buildActivity(DownloadActivity::class.java, intent).setup().get().also { ShadowLooper.idleMainLooper() }

        /** The laid-out rows of a list. */
        fun rows(list: RecyclerView, width: Int): List<View> {
            list.measure(0, 0); list.layout(0, 0, width, 800)
            return (0 until list.childCount).map { list.getChildAt(it) }
        }

        /** The device is online with validated internet, which the download manager requires. */
        fun online() {
            val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
    }
}
