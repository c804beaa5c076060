package com.ralvivo.pad.android.firebase

import android.app.NotificationManager
import android.os.Bundle
import androidx.startup.AppInitializer
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkManagerInitializer
import com.google.firebase.messaging.RemoteMessage
import com.ralvivo.pad.android.activity.HomeActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowApplication
import org.robolectric.shadows.ShadowLooper

/** D16 push message service, D17 its worker, D18 the job service. */
@RunWith(RobolectricTestRunner::class)
class FirebaseMessagingTest {

    /** D16, D17: a push with a notice and data: the notice opens home with the data as extra_str, the data runs MyWorker. */
    @Test
    fun pushShowsNoticeAndRunsWorker() {
        val app = RuntimeEnvironment.getApplication()
        // The app's own process, and what the manifest's startup provider does on a device.
        ShadowApplication.setProcessName(app.packageName)
        app.applicationInfo.processName = app.packageName
        AppInitializer.getInstance(app).initializeComponent(WorkManagerInitializer::class.java)
        val push = Bundle().apply {
            putString("gcm.n.e", "1"); putString("gcm.n.title", "New film"); putString("gcm.n.body", "The Long Road is out")
            putString("type", "vod"); putString("contentId", "m1")
        }
        Robolectric.buildService(MyFireBaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(push))

        val notice = shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(0)
        assertEquals("New film", shadowOf(notice).contentTitle)
        val open = shadowOf(notice.contentIntent).savedIntent
        assertEquals(HomeActivity::class.java.name, open.component!!.className)
        assertTrue(open.getStringExtra("extra_str")!!.matches(Regex("\\{(type=vod, contentId=m1|contentId=m1, type=vod)}")))

        val end = System.currentTimeMillis() + 10_000
        while (WorkManager.getInstance(app).getWorkInfosByTag(MyWorker::class.java.name).get().map { it.state } != listOf(WorkInfo.State.SUCCEEDED)) {
            assertTrue("worker did not run", System.currentTimeMillis() < end)
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
    }

    /** D18: the job service reports its job done at once. */
    @Test
    fun jobServiceFinishesAtOnce() {
        assertFalse(Robolectric.buildService(MyJobService::class.java).create().get().onStartJob(null))
    }
}
