/*
 * Turns a playback result into a DownloadInfo for one chosen quality, saves it as a VideoInfo row
 * through LitePal, and hands the stream to the app's DownloadTracker. It also fetches an offline
 * Widevine license when the encryption type is "drm". createDownloadInfo picks the quality entry
 * and delegates to buildDownloadInfo. startServiceDownload then works in a fixed order: it records
 * the download, enqueues it, replaces the database row, and finally downloads the license. That
 * order matters because the license step updates the row looked up by asset id, so the row must
 * already be saved.
 */
package app.download

import android.content.Context
import android.net.Uri
import com.google.android.exoplayer2.source.dash.DashUtil
import com.google.android.exoplayer2.drm.DrmSessionEventListener
import com.google.android.exoplayer2.drm.OfflineLicenseHelper
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory
import com.google.android.exoplayer2.util.Util
import com.ralvivo.pad.android.R
import com.ralvivo.pad.android.auth.AuthViewModel
import com.ralvivo.pad.android.download.VideoInfo
import app.playback.PlayerUtils
import com.tellato.xmedia.elements.ElementPlayInfo
import com.tellato.xmedia.elements.ReturnDefaultElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.litepal.LitePal

object DownloadInfoHelper {

    /**
     * 从 PlayInfo 列表和 result 构建 DownloadInfo。
     * 找到匹配的 playInfo 后设置 playUrl、signCode、encryptionType。
     */
    private fun buildDownloadInfo(
        assetId: String, playInfoList: ArrayList<ElementPlayInfo>, result: ReturnDefaultElement,
        playInfo: ElementPlayInfo, title: String, seasonTitle: String?, img: String, seasonId: String,
        contentId: String, bitRate: String, providerId: String?, providerName: String?, seriesId: String
    ): DownloadInfo {
        // 从 playInfoList 中找到匹配当前 playInfo 的项来获取 signCode
        val matchedInfo = playInfoList.find { it.playUrl.equals(playInfo.playUrl, true) }
        // find compares URLs ignoring case and returns the first hit, so signCode comes from that
        // entry and is empty when nothing matches.
        val signCode = matchedInfo?.signCode ?: ""
        val playUrl = if (matchedInfo != null) playInfo.playUrl else ""
        // Any matched URL is tagged "aes128"; a non-empty drmCode replaces this on the next lines.
        val encryptType = if (matchedInfo != null) "aes128" else ""

        // The license URL is drmAuthUrl followed directly by drmToken, and only when drmCode
        // equals "drm" ignoring case; for example "A/" and "t1" give "A/t1". Any other non-empty
        // code leaves it empty.
        val drmUrl = if (result.drmCode.isNotEmpty()) {
            if (result.drmCode.equals("drm", true)) "${result.drmAuthUrl}${result.drmToken}" else ""
        } else ""
        // A non-empty drmCode is kept exactly as received, so its case carries into the stored
        // encryption type.
        val encryptionType = if (result.drmCode.isNotEmpty()) result.drmCode else encryptType

        // createDownloadInfo passes the quality name as bitRate and its info argument as seriesId.
        return DownloadInfo(
            assetId, playUrl, drmUrl, encryptionType, signCode,
            title, seasonTitle, img, "",
            seasonId, contentId, bitRate, providerId, providerName, seriesId
        )
    }

    /**
     * 将 DownloadInfo 转换为 VideoInfo（Litepal ORM 实体）。
     */
    fun toVideoInfo(downloadInfo: DownloadInfo): VideoInfo = VideoInfo(
        downloadInfo.assetId, downloadInfo.playUrl, downloadInfo.postUrl, downloadInfo.seasonId,
        downloadInfo.contentId, downloadInfo.drmLicenseUrl, downloadInfo.drmKey,
        downloadInfo.title, downloadInfo.seasonTitle, downloadInfo.playUrl,
        downloadInfo.signCode, downloadInfo.encryptionType,
        if (downloadInfo.seasonTitle.isNullOrEmpty()) "" else downloadInfo.seasonId,
        downloadInfo.qualityName, downloadInfo.providerId, downloadInfo.providerName, downloadInfo.info
    )

    /**
     * 下载 DRM 许可证：用 OfflineLicenseHelper 下载 licence 并存储 drmKey。
     */
    suspend fun downloadDrmLicense(downloadInfo: DownloadInfo, context: Context) {
        // Runs on IO because loading the manifest, downloading the license and writing LitePal all
        // block.
        withContext(Dispatchers.IO) {
            try {
                val appName = context.resources.getString(R.string.app_name)
                val userAgent = Util.getUserAgent(context, appName)
                val httpDataSourceFactory = DefaultHttpDataSourceFactory(userAgent)
                val dataSource = httpDataSourceFactory.createDataSource()
                // playUrl is parsed as a DASH manifest, and only period 0 is searched for DRM init
                // data.
                val manifest = DashUtil.loadManifest(dataSource, Uri.parse(downloadInfo.playUrl))
                // takeIf drops a format that has no DRM init data, so no license is requested for
                // an unencrypted stream.
                val initData = DashUtil.loadFormatWithDrmInitData(dataSource, manifest.getPeriod(0))?.takeIf { it.drmInitData != null }
                val helper = OfflineLicenseHelper.newWidevineInstance(
                    downloadInfo.drmLicenseUrl, httpDataSourceFactory, DrmSessionEventListener.EventDispatcher()
                )
                initData?.let { data ->
                    val license = helper.downloadLicense(data)
                    // The bytes returned by downloadLicense are decoded as UTF-8 so they can be
                    // kept in a String field.
                    downloadInfo.drmKey = String(license, Charsets.UTF_8)
                    // 更新数据库记录
                    val existing = LitePal.where("assetid=?", downloadInfo.assetId)
                        .findFirst(VideoInfo::class.java)
                    // Only an existing row is updated; without one, the key lives only on the
                    // in-memory downloadInfo.
                    existing?.let {
                        it.drmKey = downloadInfo.drmKey
                        it.encryptionType = downloadInfo.encryptionType
                        it.drmLicenseUrl = downloadInfo.drmLicenseUrl
                        it.save()
                    }
                }
            } catch (e: Exception) {
                // Network, parse and license errors are all swallowed, so drmKey simply stays
                // unset.
                e.printStackTrace()
            }
        }
    }

    /**
     * 根据选中的清晰度构建 DownloadInfo。
     */
    fun createDownloadInfo(
        assetId: String, result: ReturnDefaultElement, videoTitle: String, seasonTitle: String?,
        postUrl: String, seasonId: String, contentId: String, qualityIndex: Int,
        qualityName: String, providerId: String?, providerName: String?, info: String
    ): DownloadInfo {
        // qualityIndex refers to the list returned by PlayerUtils.removeH265, not to
        // result.playUrlList.
        val playInfoList = PlayerUtils.removeH265(result.playUrlList)
        // An index past the end falls back to the first entry: with 3 entries, index 5 gives 2 <
        // 5, so entry 0. An empty list throws.
        val playInfo = playInfoList[if (playInfoList.size - 1 < qualityIndex) 0 else qualityIndex]
        // postUrl fills the img parameter, and the picked entry's qualityName fills bitRate.
        return buildDownloadInfo(
            assetId, playInfoList, result, playInfo,
            videoTitle, seasonTitle, postUrl, seasonId, contentId,
            playInfo.qualityName, providerId, providerName, info
        )
    }

    /**
     * 开始下载到 ExoPlayer DownloadService。
     */
    suspend fun startServiceDownload(downloadInfo: DownloadInfo, context: Context) {
        // The view model call and tracker start run on Main; the database work after this block
        // runs on the caller's dispatcher.
        withContext(Dispatchers.Main) {
            // A new AuthViewModel is created on each call, and a null or empty seasonTitle marks
            // the record as "vod", anything else as "series".
            val viewModel = AuthViewModel()
            viewModel.offlineDownloadDownloadRecord(
                downloadInfo.assetId,
                if (downloadInfo.seasonTitle.isNullOrEmpty()) "vod" else "series",
                downloadInfo.title, downloadInfo.providerName
            )

            // If either the renderers factory or the tracker is null, no download starts, but the
            // database row below is still written.
            val factory = AppComponents.getInstance().buildRenderersFactory(true)
            factory?.let {
                // tracker.startDownload does nothing for a URI it already holds.
                AppComponents.getInstance().getDownloadTracker()?.let { tracker ->
                    tracker.startDownload(
                        downloadInfo.title, Uri.parse(downloadInfo.playUrl), "", it, context
                    )
                }
            }
        }
        // 存储 DownloadInfo 到数据库
        LitePal.where("assetid=?", downloadInfo.assetId)
            .findFirst(VideoInfo::class.java)?.delete()
        // The old row for this asset id is deleted just before, so saving creates a fresh row
        // rather than a duplicate.
        val videoInfo = toVideoInfo(downloadInfo)
        // The tracker's map is filled by manager callbacks, so right after enqueueing the URI may
        // be absent and the state falls back to 4.
        videoInfo.state = AppComponents.getInstance().getDownloadTracker()?.getDownloads()
            ?.get(Uri.parse(videoInfo.playUrl))?.state ?: 4
        videoInfo.save()

        // 下载 DRM 许可证
        if (downloadInfo.encryptionType == "drm") {
            // Runs after save so the license step can find and update this row.
            downloadDrmLicense(downloadInfo, context)
        }
    }
}
