/*
 * Reply holding one nullable token, null when absent.
 */
package com.obdevex.ringsdk.bean

data class RefreshToken(val token: String? = null)
