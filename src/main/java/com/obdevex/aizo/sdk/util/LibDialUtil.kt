/*
 * Classifies dial IDs and maps them to local folders: an ID starting with DIY in any letter case
 * resolves under the DIY skin path, and every other ID resolves under the market skin path.
 */
package com.obdevex.aizo.sdk.util

import com.obdevex.aizo.base.AizoConfig
import java.io.File

/**
 * DIY表盘ID形如 "DIY<样式>_<时间>"，手表上只认 "_" 之前的部分
 */
object LibDialUtil {

    private const val DIY_PREFIX = "DIY"

    fun isDiyDailId(dialId: String): Boolean {
        return dialId.startsWith(DIY_PREFIX, ignoreCase = true)
    }

    fun getWatchDiyDailId(dialId: String): String {
        // An ID without "_" comes back whole; "DIY3_42" gives "DIY3".
        return dialId.substringBefore("_")
    }

    /**
     * 表盘文件所在目录
     */
    fun getDailFilePath(dialId: String): String {
        val dir = if (isDiyDailId(dialId)) AizoConfig.marketSkinDiyFilePath else AizoConfig.marketSkinFilePath
        return dir + File.separator + dialId
    }
}
