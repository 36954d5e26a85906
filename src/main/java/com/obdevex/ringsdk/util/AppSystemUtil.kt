/*
 * Supplies phone facts for server requests, namely manufacturer, Android release, and the system
 * locale's language and country, and offers size-scaling helpers built on divApp.
 */
package com.obdevex.ringsdk.util

import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import com.obdevex.aizo.ext.divApp
import com.obdevex.ringsdk.ext.logBx
import java.util.Locale

object AppSystemUtil {
    val manufacturer: String
        //手机品牌
        get() = Build.MANUFACTURER.uppercase(Locale.getDefault())

    /**
     * 等比计算
     * @param width Int
     * @param widthScale Double
     * @return Int
     */
    fun getHeight(width: Int, widthScale: Double): Int {
        return divApp(width, widthScale).toInt()
    }

    fun getScaleAftHeight(width: Int, height: Int, afterWidth: Int): Int {
        // getWidthScale(width, height) supplies the ratio that getHeight applies to afterWidth.
        return getHeight(afterWidth, getWidthScale(width, height))
    }

    fun getWidthScale(width: Int, height: Int): Double {
        return divApp(width, height.toDouble()) * 1.0
    }


    //获取语言
    val language: String
        get() {
            val locale = getLocale(Resources.getSystem().configuration)
            val language = locale.language
            logBx("当前语言：" + locale.language + "，当前国家：" + locale.country + ", 语言Tag：" + Locale.getDefault().toLanguageTag())
            // Chinese becomes "ZHT" when the default locale tag contains "Hant" (for example
            // "zh-Hant-TW") and "ZHS" otherwise; other languages pass through, such as "en".
            return if (language.equals("ZH", ignoreCase = true)) {
                if (Locale.getDefault().toLanguageTag().contains("Hant", ignoreCase = true)) {
                    "ZHT"
                } else {
                    "ZHS"
                }
            } else language
        }

    val androidVersion:String get() = android.os.Build.VERSION.RELEASE

    //获取国家
    val country: String
        get() {
            return getLocale(Resources.getSystem().configuration).country
        }

    fun getLocale(config: Configuration): Locale {
        // The first entry is the system's top-priority locale.
        return config.locales[0]
    }
}
