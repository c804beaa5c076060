package app.network

import com.ralvivo.pad.android.auth.TVodListData
import okhttp3.RequestBody
import retrofit2.http.Body
import retrofit2.http.POST

/** The account's rented titles; the body is a JSON object, the user is the X-token header. */
interface MeApi {

    /** contentId "" lists the rented titles, a series' contentId its episodes. */
    @POST("api/me/tvodList")
    suspend fun getTVodList(@Body body: RequestBody): TVodListData
}
