package app.download

/** One download as the drawer and the downloads screen start it: stream, DRM data, titles and ids. */
data class DownloadInfo(
    val assetId: String,
    val playUrl: String,
    val drmLicenseUrl: String,
    val encryptionType: String,
    val signCode: String,
    val title: String,
    val seasonTitle: String?,
    val postUrl: String,
    var drmKey: String,
    val seasonId: String,
    val contentId: String,
    val qualityName: String,
    val providerId: String?,
    val providerName: String?,
    val info: String
)
