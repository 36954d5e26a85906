/*
 * Receives the UV reply; BeUvDataParser.processUvData calls it through runMain.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.UvResultBean

fun interface UvResultCallback {
    fun onResult(bean: UvResultBean)
}
