package app.network

import com.ralvivo.pad.android.auth.AuthResultCodeData
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/** Offline-download rights and records; the body is a JSON object, the user is the X-token header. */
interface AuthApi {

    /** status "1" held, "2" expired, "0" never held; expiredTime in epoch milliseconds. */
    @POST("api/offline/auth")
    suspend fun downloadAuth(@Body body: RequestBody): AuthResultCodeData

    @POST("api/offline/deleteRecord")
    suspend fun deleteRecord(@Body body: RequestBody): AuthResultCodeData

    @POST("api/offline/downloadRecord")
    suspend fun downloadRecord(@Body body: RequestBody): AuthResultCodeData

    @POST("api/offline/playRecord")
    suspend fun playRecord(@Body body: RequestBody): AuthResultCodeData
}
