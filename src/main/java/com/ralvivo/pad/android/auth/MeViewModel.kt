/*
 * Fetches the TVod list for a contentId together with the device MAC and publishes it through
 * tvodList.
 */
package com.ralvivo.pad.android.auth

import androidx.lifecycle.MutableLiveData
import app.network.ApiClient
import app.network.MeApi
import com.ralvivo.pad.android.utils.DeviceUtil

class MeViewModel : BaseViewModel() {

    private var api: MeApi = ApiClient.meApi

    val tvodList = MutableLiveData<List<TVodListData.Content>>()

    fun getTVodList(contentId: String) = launchIO {
        val param = HashMap<String, String>()
        val mac = DeviceUtil.getMac()
        param["mac"] = mac
        param["contentId"] = contentId
        api.getTVodList(param.toRequestBody()).let {
            if (it.resultCode == 0) {
                // postValue is used because launchIO runs off the main thread. A nonzero
                // resultCode leaves the previous list.
                tvodList.postValue(it.contents)
            }
        }
    }

}
