/*
 * Runs downloads as a foreground service on ExoPlayer's DownloadService, with notification id 1, a
 * 1000 ms update interval and the "download_channel" channel. onCreate builds a shared
 * PendingIntent to DownloadActivity and the notification helper, and the notification methods need
 * both. The DownloadManager is owned by AppComponents. Each download's display text is its request
 * data plus a quality name, looked up in LitePal by request URI.
 */
package com.ralvivo.pad.android.download

import android.app.Notification
import android.app.PendingIntent
import android.content.Intent
import android.os.Build

import com.google.android.exoplayer2.offline.Download
import com.google.android.exoplayer2.offline.DownloadManager
import com.google.android.exoplayer2.offline.DownloadService
import com.google.android.exoplayer2.scheduler.PlatformScheduler
import com.google.android.exoplayer2.ui.DownloadNotificationHelper
import com.google.android.exoplayer2.util.NotificationUtil
import com.google.android.exoplayer2.util.Util
import com.ralvivo.pad.android.R

import org.litepal.LitePal

import app.download.AppComponents
import com.ralvivo.pad.android.MainApplication

class ExoDownloadService :
    DownloadService(1, 1000, "download_channel", R.string.exo_download_notification_channel_name, 0) {

    companion object {
        /**
         * Kept in the companion, so it is shared by all instances and rebuilt on each onCreate.
         */
        private var contentIntent: PendingIntent? = null
    }

    private var notificationHelper: DownloadNotificationHelper? = null

    /**
     * Starts at 2 so completion and failure notifications never reuse foreground id 1. Each one
     * takes a new id, so they stack rather than replace each other.
     */
    private var mId = 2

    override fun onCreate() {
        super.onCreate()
        // From Android 12 (S) a PendingIntent must state its mutability, so FLAG_IMMUTABLE is
        // added there.
        val pendingFlags: Int =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_IMMUTABLE  or PendingIntent.FLAG_UPDATE_CURRENT
            } else {
                PendingIntent.FLAG_UPDATE_CURRENT
            }
        contentIntent = PendingIntent.getActivity(
            MainApplication.appContext,
            0,
            Intent(MainApplication.appContext, DownloadActivity::class.java),
            pendingFlags
        )
        notificationHelper = DownloadNotificationHelper(this, "download_channel")
    }



    override fun getDownloadManager(): DownloadManager {
        // Throws if AppComponents has not yet created the manager.
        return AppComponents.getInstance().getDownloadManager()!!
    }

    override fun getScheduler(): PlatformScheduler? {
        // JobScheduler-based resumption, job id 2, exists only from API 21; below that no
        // scheduler is used.
        return if (Util.SDK_INT >= 21) PlatformScheduler(
            this,
            2
        ) else null
    }

    override fun getForegroundNotification(downloads: MutableList<Download>): Notification {
        // Throws if called before onCreate has set the helper.
        return notificationHelper?.buildProgressNotification(
            this, R.mipmap.ic_download, contentIntent,
            getDownloadStateStr(downloads), downloads
        )!!
    }

    override fun onDownloadChanged(download: Download) {
        val notification: Notification?
        val model = LitePal.where("key=?", download.request.uri.toString()).findFirst(VideoInfo::class.java)
        when (download.state) {
            // With request data "Movie" and quality "HD" the text is "Movie-HD".
            Download.STATE_COMPLETED -> notification =
                notificationHelper?.buildDownloadCompletedNotification(
                    this, R.mipmap.ic_download_done, contentIntent,
                    Util.fromUtf8Bytes(download.request.data) + getQuality(model)
                )
            Download.STATE_FAILED -> notification =
                notificationHelper?.buildDownloadFailedNotification(
                    this, R.mipmap.ic_download_done, contentIntent,
                     Util.fromUtf8Bytes(download.request.data) + getQuality(model)
                )
            else -> return
        }
        NotificationUtil.setNotification(this, mId++, notification)
    }

    private fun getQuality(info: VideoInfo?): String {
        if (info == null) {
            return ""
        }
        return "-" + info.qualityName;
    }

    private fun getDownloadStateStr(downloads: MutableList<Download>): String? {
        var str: String? = null
        if (!downloads.equals(null)) {
            if (downloads.size == 0) {
                return str
            }
            for (i in downloads.indices) {
                val model = LitePal.where("key=?", downloads[i].request.uri.toString()).findFirst(VideoInfo::class.java)
                // State 2 is STATE_DOWNLOADING. Only such entries with a LitePal row set the text,
                // and later ones overwrite earlier ones. If none match, the result is null.
                if (downloads[i].state == 2) {
                    if (model != null) {
                        str = Util.fromUtf8Bytes(downloads[i].request.data) + getQuality(model)
                    }
                }
            }
            return str
        }
        return str
    }

}
