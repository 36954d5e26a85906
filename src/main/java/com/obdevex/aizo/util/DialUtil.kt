/*
 * Converts between dial IDs and slash-prefixed dial paths, accepting only IDs that start with
 * "watch" and end with AizoConfig.JL_DIAL_ID_AFT, case ignored.
 */
package com.obdevex.aizo.util

import com.obdevex.aizo.base.AizoConfig
import java.util.Locale

object DialUtil {


    /**
     * 表盘编号转换 为 模版
     */
    fun dialId2Path(dialId: String?): String? {
        if (isJlDialId(dialId) == false || dialId == null) return null
        return try {
            // Keeps the first 8 characters, so "watch123" plus the suffix gives "/WATCH123"; an ID
            // shorter than 8 makes substring throw, which is caught as null.
            dialId.substring(0, 8).uppercase(Locale.getDefault()).let {
                "/${it}"
            }
        } catch (e: Throwable) {
            null
        }
    }

    fun pathorName2DialId(path: String?): String? {
        // Every slash is removed before uppercasing, so "/watch1" becomes "WATCH1" followed by the
        // suffix.
        return if (isJlWatchPath(path)) {
            "${path!!.replace("/", "").uppercase(Locale.getDefault())}${AizoConfig.JL_DIAL_ID_AFT}"
        } else null
    }

    fun isJlDialId(dialId: String?): Boolean {
        return dialId != null && dialId.startsWith("watch", ignoreCase = true) && dialId.endsWith(AizoConfig.JL_DIAL_ID_AFT, true)
    }

    fun isJlWatchPath(path: String?):Boolean {
        return path != null && path.replace("/", "").startsWith("watch", true)
    }

}
