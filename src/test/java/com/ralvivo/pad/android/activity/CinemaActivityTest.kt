package com.ralvivo.pad.android.activity

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.ralvivo.pad.android.R
import com.tellato.xmedia.acpi.APIXMediaProduct
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowNetworkInfo
import testing.AppState
import testing.FreshApp
import testing.Screens
import java.time.Duration

/** D13 cinema (rented titles) and D14 its second level and item open. */
class CinemaActivityTest : FreshApp() {

    /** The names the grid shows once the rentals have arrived. */
    private fun names(activity: CinemaActivity, count: Int): List<String> {
        // The rentals arrive asynchronously, so the loop idles the main looper on each pass and
        // gives up after 10 seconds.
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            ShadowLooper.idleMainLooper()
            val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
            // The grid is measured and laid out by hand at 1280×800 so its cards exist as
            // children; only laid-out children are read.
            grid.measure(0, 0); grid.layout(0, 0, 1280, 800)
            val names = (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.cinema_name).text.toString() }
            // Returns only when exactly count cards are present; any other size keeps polling
            // until the deadline.
            if (names.size == count) return names
            // On timeout the failure message lists the names seen on the last pass.
            assertTrue("timed out: $names", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Matches only cards currently laid out, so names must have been called on this level first;
     * first throws if no card has that name.
     */
    private fun click(activity: CinemaActivity, name: String) {
        val grid = activity.findViewById<RecyclerView>(R.id.recycler_view)
        (0 until grid.childCount).map { grid.getChildAt(it) }
            .first { it.findViewById<TextView>(R.id.cinema_name).text == name }.performClick()
    }

    /** D13, D14: rented titles and a rented channel in a grid, each with its expiry date; a series opens its episodes, an episode its page, the channel the Live tab playing it; back pops, then closes. */
    @Test
    fun rentedTitlesAndSeriesLevel() {
        AppState.signIn()
        for (title in listOf("s1", "m1")) {
            // purchase returns the order, and markPaid settles it on the server so the title shows
            // as rented.
            SERVER.server().markPaid(APIXMediaProduct().purchase("rent-48h", title, "vod", "ralvivo", "").orderId)
        }
        SERVER.server().markPaid(APIXMediaProduct().purchase("rent-48h", "live-c2", "live", "ralvivo", "").orderId)

        val cinema = Robolectric.buildActivity(CinemaActivity::class.java).setup().get()
        // Three cards: the two rented titles, then the channel.
        assertEquals(listOf("City Lights", "The Long Road", "Arena Sports"), names(cinema, 3))
        val expiry = cinema.findViewById<RecyclerView>(R.id.recycler_view).getChildAt(0).findViewById<TextView>(R.id.cinema_expire).text
        // Each card shows its expiry as a yyyy-MM-dd date.
        assertTrue("$expiry", expiry.matches(Regex("\\d{4}-\\d{2}-\\d{2}")))
        click(cinema, "Arena Sports")
        val live = shadowOf(cinema).nextStartedActivity
        assertEquals(HomeActivity::class.java.name, live.component!!.className)
        // An active Wi-Fi network is set before home is built, so home does not open on its
        // offline error panel.
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
            ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val home = Robolectric.buildActivity(HomeActivity::class.java, Intent()).setup()
        Screens.settle()
        // The captured intent is delivered to the running home as a new intent.
        home.newIntent(live)
        // Three seconds of clock time let the live player start and request the playlist.
        Screens.pass(Duration.ofSeconds(3))
        assertTrue(SERVER.server().mediaRequests().any { it.startsWith("/media/c2/index.m3u8") })
        // Home is torn down before the rentals grid is used again.
        home.pause().stop().destroy()

        click(cinema, "City Lights")
        // The same grid now lists the series' episodes in place of the rentals.
        assertEquals(listOf("Opening Night", "Rain", "Last Stall"), names(cinema, 3))

        click(cinema, "Rain")
        val detail = shadowOf(cinema).nextStartedActivity
        assertEquals(VodDetailsActivity::class.java.name, detail.component!!.className)
        // Rain is the second episode, so its id is s1e2 and its play order is "2".
        assertEquals("s1e2", detail.getStringExtra("contentId"))
        assertEquals("2", detail.getStringExtra("playsort"))

        // The first back returns to the rentals level; the second finishes the activity.
        cinema.findViewById<View>(R.id.back_button).performClick()
        assertEquals(listOf("City Lights", "The Long Road", "Arena Sports"), names(cinema, 3))
        cinema.findViewById<View>(R.id.back_button).performClick()
        assertTrue(cinema.isFinishing)
    }
}
