/*
 * A single-method fun interface, so a lambda can receive the UserInfo.
 */
package com.obdevex.ringsdk.userinfo

fun interface UserInfoCallback {
    fun userInfo(bean: UserInfo)
}
