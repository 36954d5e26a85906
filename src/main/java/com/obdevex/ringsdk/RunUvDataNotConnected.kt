/*
 * Reports the device-not-connected case to UV listeners: it builds a UvResultBean with code 2,
 * that message and empty data, then delivers it through ServiceSdkCommandV2.runMain.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.bean.UvResultBean
import com.obdevex.ringsdk.data_parser.BeUvDataParser

fun runUvDataNotConnected() {
    val uvResultBean = UvResultBean()
    uvResultBean.code = 2
    uvResultBean.message = "Device is not connected"
    uvResultBean.data = arrayListOf()
    ServiceSdkCommandV2.runMain {
        // If no uvResultCallback is registered, the result is dropped.
        BeUvDataParser.uvResultCallback?.onResult(uvResultBean)
    }
}
