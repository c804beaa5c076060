/*
 * Gives subclasses a JSON RequestBody builder for maps and launchIO, which runs suspending work in
 * viewModelScope on Dispatchers.IO. launchIO catches each Exception, so a failing block ends its
 * Job normally.
 */
package com.ralvivo.pad.android.auth

import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody

open class BaseViewModel : ViewModel(), LifecycleObserver {

    fun Map<String, Any>.toRequestBody(): RequestBody {
        // A new Gson instance is built for every call; the map's keys become JSON fields.
        val gson = Gson().toJson(this)
        return gson.toRequestBody("application/json".toMediaType())
    }

    fun launchIO(block: suspend CoroutineScope.() -> Unit): Job {
        return viewModelScope.launch {
            withContext(Dispatchers.IO) {
                try {
                    block.invoke(this)
                } catch (e : Exception) {
                    // Cancellation exceptions are caught and printed here too.
                    e.printStackTrace()
                }
            }
        }
    }

}
