package app.network

import android.content.Context
import android.util.Log
import bc.u_2
import cc.h_2
import com.ralvivo.pad.android.utils.AppSettings
import com.ralvivo.pad.android.utils.DeviceUtil
import gb.b0_2
import gb.d0_2
import gb.f0_2
import gb.y_2
import java.util.concurrent.TimeUnit

class ApiClient
{
    companion object
    {
        private val TAG = javaClass.simpleName
        private lateinit var mContext: Context

        // 按需加载的lazy声明，不能在首次访问时就创建，否则Retrofit的实例还没有创建
        val downloadAuthApi: AuthApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { retrofit.b(AuthApi::class.java) }
        val meApi: MeApi by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { retrofit.b(MeApi::class.java) }
        @JvmStatic
        val instance: ApiClient by lazy(LazyThreadSafetyMode.SYNCHRONIZED) { ApiClient() }

        private lateinit var retrofit: u_2
    }

    fun init(context: Context)
    {
        mContext = context
        val client: b0_2 = b0_2.a_2()
            .c(20, TimeUnit.SECONDS)
            .H(20, TimeUnit.SECONDS)
            .I(60, TimeUnit.SECONDS)
            .a(createAuthInterceptor())
            .a(sb.a_2().d(sb.a_2.a_3.BODY))
            .b()

        retrofit = u_2.b_2()
            .d("https://login.example")
            .b(dc.a_2.f())
            .a(h_2.d())
            .a(c8.a_2.a.a())
            .g(client)
            .e()
    }

    /** 对各REST API请求的最终处理，然后才发送到服务器 */
    private fun createAuthInterceptor(): y_2
    {
        return y_2 {
            chain -> interceptRequest(chain)
        }
    }

    private fun interceptRequest(chain: y_2.a_2): f0_2?
    {
        // 签名放在X-sign header中发送
        val sign: String = RequestSigner.sign(chain.a(), mContext)
        val builder: d0_2 = chain.a()
            .h()
            .a("X-token", AppSettings.newInstance().getToken())
            .a("X-version", DeviceUtil.getAppVersionName(mContext))
            .a("X-deviceType", "androidmobile")
            .a("X-languageCode", AppSettings.newInstance().getLanguage())
            .a("X-deviceModel", DeviceUtil.getDeviceModel())
            .a("X-supportH265", "1")
            .a("X-sign", sign)
            .b()
        Log.d(TAG, "${builder.a()}")
        val resp: f0_2 = try
        {
            chain.c(builder)
        }
        catch (e: Exception)
        {
            e.printStackTrace()
            throw e
        }
        Log.d(TAG, "${resp.a()}")
        return resp
    }
}
