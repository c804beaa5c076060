/*
 * Sends the offline-download auth request and the delete, download and play records through an
 * AuthApi, each inside launchIO. So callers get only a Job, and failures are printed, not
 * rethrown. Only the auth call reads its result.
 */
package com.ralvivo.pad.android.auth

import app.network.ApiClient
import app.network.AuthApi
import com.ralvivo.pad.android.utils.AppSettings

class AuthViewModel : BaseViewModel() {

    /**
     * Public and mutable, so a holder can swap the AuthApi that later calls use.
     */
    var api: AuthApi = ApiClient.downloadAuthApi

    /// 离线点播 离线下载 鉴权
    fun offlineDownloadAuth() = launchIO {
        val param = HashMap<String, String>()
        // The body is an empty JSON object, "{}".
        val result = api.downloadAuth(param.toRequestBody())
        // AppSettings is written only when resultCode is 0; otherwise the previously saved status
        // and expiry stay.
        if (result.resultCode == 0) {
            AppSettings.saveOfflineDownloadAuth(result.status)
            AppSettings.saveOfflineDownloadExpiredTime(result.expiredTime)
        }
    }

    /// 离线点播 删除记录
    fun offlineDownloadDeleteRecord(assetId: String, type: String, contentName: String, playSort: String?) = launchIO {
        val param = HashMap<String, String>()
        param["assetId"] = assetId
        param["type"] = type
        param["contentName"] = contentName
        // A null playSort is sent as an empty string, so the key is always present.
        param["playSort"] = playSort ?: ""
        api.deleteRecord(param.toRequestBody())
    }

    /// 离线点播 下载记录
    fun offlineDownloadDownloadRecord(assetId: String, type: String, contentName: String, playSort: String?) = launchIO {
        val param = HashMap<String, String>()
        param["assetId"] = assetId
        param["type"] = type
        param["contentName"] = contentName
        param["playSort"] = playSort ?: ""
        api.downloadRecord(param.toRequestBody())
    }

    /// 离线点播 播放记录
    fun offlineDownloadPlayRecord(assetId: String, type: String, contentName: String, playSort: String?, playProgress: String) = launchIO {
        val param = HashMap<String, String>()
        param["assetId"] = assetId
        param["type"] = type
        param["contentName"] = contentName
        param["playSort"] = playSort ?: ""
        param["playProgress"] = playProgress
        api.playRecord(param.toRequestBody())
    }

}
