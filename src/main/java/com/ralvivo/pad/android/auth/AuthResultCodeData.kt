package com.ralvivo.pad.android.auth

import androidx.annotation.Keep

/**鉴权结果*/
@Keep
data class AuthResultCodeData(
    val description: String,
    val resultCode: Int,
    val status: String,
    val expiredTime: String
)
