/*
 * Builds one shared Retrofit setup for the app's REST APIs and signs every outgoing request.
 * Callers run init on the singleton instance once, passing a Context. init stores that Context and
 * the Retrofit object in companion fields, which the lazy API proxies and the interceptor read
 * later. Each request passes through interceptRequest, which gets a signature from RequestSigner
 * over the same client values and attaches them as X- headers before sending.
 */
package app.network

import android.content.Context
import android.util.Log
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import com.ralvivo.pad.android.utils.AppSettings
import com.ralvivo.pad.android.utils.DeviceUtil
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.Interceptor
import java.util.concurrent.TimeUnit

class ApiClient
{
    // These fields are shared by all instances and are written by init. Accessing downloadAuthApi
    // or meApi before init fails, because retrofit is still uninitialized at that point.
    companion object
    {
        private val TAG = javaClass.simpleName
        // The interceptor reads this on every request, so init must set it before any call is
        // made.
        private lateinit var mContext: Context

        // 按需加载的lazy声明，不能在首次访问时就创建，否则Retrofit的实例还没有创建
        val downloadAuthApi: AuthApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { retrofit.create(AuthApi::class.java) }
        val meApi: MeApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { retrofit.create(MeApi::class.java) }
        @JvmStatic
        val instance: ApiClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient() }

        private lateinit var retrofit: Retrofit
    }

    fun init(context: Context)
    {
        mContext = context
        // The auth interceptor is added before the logging one, so the log shows the request with
        // the X- headers already added. Body logging is on only when the app's debuggable flag is
        // set.
        val client: OkHttpClient = OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(60, TimeUnit.SECONDS)
            .addInterceptor(createAuthInterceptor())
            .addInterceptor(okhttp3.logging.HttpLoggingInterceptor().setLevel(
                if ((context.applicationInfo.flags and android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0)
                    okhttp3.logging.HttpLoggingInterceptor.Level.BODY
                else
                    okhttp3.logging.HttpLoggingInterceptor.Level.NONE))
            .build()

        // A system property can override the base URL. Call adapters are tried in the order added:
        // RxJava2 return types first, then coroutine Deferred.
        retrofit = Retrofit.Builder()
            .baseUrl(System.getProperty("ralvivo.auth.url", "https://login.example"))
            .addConverterFactory(retrofit2.converter.gson.GsonConverterFactory.create())
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .addCallAdapterFactory(com.jakewharton.retrofit2.adapter.kotlin.coroutines.CoroutineCallAdapterFactory.Companion.invoke())
            .client(client)
            .build()
    }

    /** 对各REST API请求的最终处理，然后才发送到服务器 */
    private fun createAuthInterceptor(): Interceptor
    {
        return Interceptor {
            chain -> interceptRequest(chain)
        }
    }

    // The signature is computed from the original request, before any headers are added. The
    // signer reads the token, version, language and model values on its own.
    private fun interceptRequest(chain: Interceptor.Chain): Response
    {
        // 签名放在X-sign header中发送
        val sign: String = RequestSigner.sign(chain.request(), mContext)
        val builder: Request = chain.request()
            .newBuilder()
            .addHeader("X-token", AppSettings.newInstance().getToken())
            .addHeader("X-version", DeviceUtil.getAppVersionName(mContext))
            .addHeader("X-deviceType", "androidmobile")
            .addHeader("X-languageCode", AppSettings.newInstance().getLanguage())
            .addHeader("X-deviceModel", DeviceUtil.getDeviceModel())
            .addHeader("X-supportH265", "1")
            .addHeader("X-sign", sign)
            .build()
        Log.d(TAG, "${builder.body}")
        // Failures are printed and then rethrown unchanged, so the caller's Rx or coroutine error
        // path still receives them.
        val resp: Response = try
        {
            chain.proceed(builder)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            throw e
        }
        Log.d(TAG, "${resp.body}")
        return resp
    }
}
