/*
 * Maps a package name to a numeric flag: MSG_PKG gives 1, WECHAT_PKG 2, QQ_PKG 3, DINGDING_PKG 4,
 * and anything else 0. The names are vars, so reassigning one changes the mapping.
 */
package com.obdevex.aizo.watch

object NotificationHelper {

    var WECHAT_PKG = "com.tencent.mm"
    var QQ_PKG = "com.tencent.mobileqq"
    var MSG_PKG = "com.android.mms"// 其他的有些包名会变化如何适配？
    var DINGDING_PKG = "com.alibaba.android.rimet"

    fun getNotificationFlag(pkgName: String): Int {
        if (pkgName == MSG_PKG) {
            return 1
        }
        if (pkgName == QQ_PKG) {
            return 3
        }
        if (pkgName == WECHAT_PKG) {
            return 2
        }
        if (pkgName == DINGDING_PKG) {
            return 4
        }
        return 0
    }


}
