/*
 * Token reply with both fields null by default; bloodGluResult counts a non-null token as success.
 */
package com.obdevex.ringsdk.bean

data class GetActxaJWTToken(
    val userID: Long? = null,
    val token: String? = null,
)
