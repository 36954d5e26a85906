/*
 * Holds stateless helpers. One pulls a file extension out of a download URL. Three check whether
 * every element of a CharArray, or of an Array whose items are all one-character Strings, is
 * ASCII, a digit or a C0 control character. Any other input type yields false.
 */
package com.obdevex.ringsdk.util

object CommonUtils {

    /**
     * 获取下载内容的文件后缀名
     */
    fun getDownloadFileExt(url: String): String {
        // Example: /x/file.tar.gz?v=2 drops the query, keeps file.tar.gz after the last slash,
        // then returns gz; a name with no dot gives an empty string.
        return try {
            var tempUrl = url

            if (tempUrl.contains("?")) {
                // exclude params
                tempUrl = tempUrl.substring(0, tempUrl.indexOf("?"))
            }

            if (tempUrl.contains("/")) {
                // get filename
                tempUrl = tempUrl.substring(tempUrl.lastIndexOf("/") + 1)
            }
            if (tempUrl.contains(".")) {
                // get ext
                tempUrl.substring(tempUrl.lastIndexOf(".") + 1)
            } else {
                ""
            }
        } catch (e: Exception) {
            ""
        }
    }

    /**
     * 判断是否全是ASCII字符
     */
    fun isAsciiCharArray(input: Any): Boolean {
        if (input is CharArray) {
            // An empty array passes, since all on no elements is true; the same holds for the two
            // checks below.
            return input.all { it.code in 0..127 }
        } else if (input is Array<*>) {
            return input.all {
                it is String && it.length == 1 && it[0].code in 0..127
            }
        }
        return false
    }

    /**
     * 判断是否全是数字字符
     */
    fun isNumericCharArray(input: Any): Boolean {
        if (input is CharArray) {
            return input.all { it.isDigit() }
        } else if (input is Array<*>) {
            return input.all {
                it is String && it.length == 1 && it[0].isDigit()
            }
        }
        return false
    }


    /**
     * 判断是否全是Unicode控制字符
     */
    fun isUnicodeControlArray(input: Any): Boolean {
        if (input is CharArray) {
            return input.all { it.code <= 0x1F }
        } else if (input is Array<*>) {
            return input.all {
                it is String && it.length == 1 && it[0].code <= 0x1F
            }
        }
        return false
    }
}
