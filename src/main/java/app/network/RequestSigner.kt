/*
 * Produces the X-sign value: an uppercase MD5 hex digest over the request path, a sorted set of
 * client parameters and, for most paths, a digest of the JSON body. sign gathers the parameters
 * and reads the body as text. It then passes both to buildSignature, which calls bodySignature to
 * put the JSON into a canonical key=value form. The parameters include X-mac, which the
 * interceptor does not send as a header.
 */
package app.network

import android.content.Context
import com.ralvivo.pad.android.utils.AppSettings
import com.ralvivo.pad.android.utils.DeviceUtil
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.MediaType
import java.io.IOException
import java.nio.charset.Charset
import java.util.TreeMap

class RequestSigner
{
    companion object
    {
        fun sign(request: Request, context: Context): String
        {
            // The TreeMap keeps keys in string order, so the concatenation is stable:
            // X-deviceModel, X-deviceType, X-languageCode, X-mac, X-supportH265, X-token,
            // X-version.
            val providedParams = TreeMap<String, String>()
            providedParams["X-token"] = AppSettings.newInstance().token
            providedParams["X-version"] = DeviceUtil.getAppVersionName(context)
            providedParams["X-deviceType"] = "androidmobile"
            providedParams["X-mac"] = DeviceUtil.getMac()
            providedParams["X-languageCode"] = AppSettings.newInstance().getLanguage()
            providedParams["X-deviceModel"] = DeviceUtil.getDeviceModel()
            providedParams["X-supportH265"] = "1"

            // Only the encoded path feeds the signature, because buildSignature replaces this
            // fixed prefix with "/" again.
            val requestUrl = "https://login.example" + request.url.encodedPath
            val body = bodyToString(request.body)
            return buildSignature(requestUrl, request.url.encodedPath, body.toByteArray(charset=Charsets.UTF_8), providedParams)
        }

        // The hashed text is "/" and the encoded path, then "?", then key=value& pairs, then the
        // bodySign part. Keys with null or empty values are left out, and the "&" before bodySign
        // stays.
        private fun buildSignature(url: String, requestPath: String, body: ByteArray, providedParams: TreeMap<String, String>): String
        {
            // Replace the server address with "/"
            val relativeUrl = url.replace("https://login.example", "/")
            val concatenated = StringBuffer()
            concatenated.append(relativeUrl)
            concatenated.append("?")
            for ((key, value1) in providedParams)
            {
                if (value1.isNullOrEmpty())
                    continue
                concatenated.append(key)
                concatenated.append("=")
                concatenated.append(value1)
                concatenated.append("&")
            }
            // Paths ending in auth/avatar/upload get no bodySign part at all. An empty body still
            // adds "bodySign=" with no value.
            if (!url.endsWith("auth/avatar/upload"))
            {
                concatenated.append("bodySign=")
                concatenated.append(if (body.isNotEmpty()) bodySignature(requestPath, body) else "")
            }
            return DigestUtil.md5DigestAsHex(concatenated.toString().toByteArray(Charsets.UTF_8)).uppercase()
        }

        // 将JSON body按key排序拼接为 key=value&...，再计算其MD5
        private fun bodySignature(requestPath: String, body: ByteArray): String
        {
            val gson = com.google.gson.Gson()
            // Gson reads JSON numbers into this map as Double. So {"b":2,"a":"x"} yields a="x" and
            // b=2.0, the loop turns 2.0 into "2", and the digest input becomes "a=x&b=2".
            val parsedParams: TreeMap<String, Any?> = gson.fromJson(String(body, Charsets.UTF_8), TreeMap<String, Any?>().javaClass)
            val params = StringBuffer()
            for ((key, sparck) in parsedParams)
            {
                var value = sparck!!.toString()
                // A value such as "3.0" splits into two parts and ends in ".0", so it becomes "3",
                // while "3.5" is kept as is.
                if (value.split("\\.".toRegex()).toTypedArray().size == 2 && value.endsWith(".0"))
                    // strip the ".0" of whole numbers
                    value = value.replace(".0", "")
                if (value.isNotEmpty())
                {
                    params.append(key)
                    params.append("=")
                    params.append(value)
                    params.append("&")
                }
            }
            // The final "&" is dropped here. If every value was empty, the digest is taken of an
            // empty string.
            val bodySign = if (params.isNotEmpty())
                params.substring(0, params.length - 1)
            else
                ""
            return DigestUtil.md5DigestAsHex(bodySign.toByteArray(Charsets.UTF_8)).uppercase()
        }

        // Writes the body into an in-memory buffer and decodes it with the charset from its
        // content type, falling back to UTF-8. A null body gives "", and so does an IOException
        // while writing.
        private fun bodyToString(request: RequestBody?): String
        {
            val buf = okio.Buffer()
            try
            {
                request?.writeTo(buf)
                var charset: Charset = Charset.forName("UTF-8")
                val contentType: MediaType? = request?.contentType()
                if (contentType != null)
                    charset = contentType.charset(Charsets.UTF_8)!!
                return buf.readString(charset)
            }
            catch (e: IOException)
            {
                return ""
            }
        }
    }
}
