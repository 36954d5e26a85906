package com.obdevex.ringsdk.userinfo

/** birth as "yyyy-MM", height in cm, weight in kg. */
data class UserInfo(
    val gender: Int,
    val birth: String?,
    val height: Int,
    val weight: Float,
)
