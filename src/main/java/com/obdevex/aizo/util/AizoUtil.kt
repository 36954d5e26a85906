/*
 * Gives the phone's platform code and maps the default locale's language code to its position in a
 * fixed list; "ja", for example, gives 2.
 */
package com.obdevex.aizo.util

import java.util.Locale

object AizoUtil {

    private val languages = listOf("en", "zh", "ja", "ko", "de", "fr", "es", "it", "pt", "ru")

    /**
     * 手机系统类型：1 Android
     */
    val rom: Int = 1

    /**
     * 系统语言序号，未列出的语言按英语(0)处理
     */
    fun getLanguage(): Int {
        val index = languages.indexOf(Locale.getDefault().language)
        return if (index < 0) 0 else index
    }
}
