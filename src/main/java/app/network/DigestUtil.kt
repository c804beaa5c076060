package app.network

import java.security.MessageDigest

/** MD5 of the bytes as lower-case hex, as RequestSigner signs requests with. */
object DigestUtil
{
    fun md5DigestAsHex(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
