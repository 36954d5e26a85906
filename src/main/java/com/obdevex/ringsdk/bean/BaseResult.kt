package com.obdevex.ringsdk.bean

/** Common server reply: code 200 = ok. */
data class BaseResult<T>(
    val code: Int,
    val message: String,
    val data: T,
)
