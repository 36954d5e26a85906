package com.obdevex.ringsdk.ext

import com.obdevex.aizo.ext.about
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.bean.WatchConfigBean
import com.obdevex.ringsdk.bean.WatchStatusBean

/*
 * Parsers of the 78 78 <sub-type> device packets. The device-info layout is the one aizo's about()
 * reads; the settings packet carries the daily-health release at byte 3 (78 78 02 <release>).
 */

fun ByteArray.watchAboutBean(): WatchAboutBean? = about(this)?.let {
    WatchAboutBean(
        terminalPlatform = it.terminalPlatform.orEmpty(),
        customerCode = it.customerCode.orEmpty(),
        hwModel = it.hwModel.orEmpty(),
        sfVersion = it.sfVersion.orEmpty(),
        resVersion = it.resVersion.orEmpty(),
        batteryModel = it.batteryModel.orEmpty(),
        serialNumber = it.serialNumber.orEmpty(),
        reserved = it.reserved.orEmpty(),
        uiSystemVer = it.uiSystemVer.orEmpty(),
        mac = getCurrentMac(),
    )
}

fun ByteArray.watchConfigBean(): WatchConfigBean? =
    if (size < 4) null else WatchConfigBean(dailyHealthDataRelese = this[3].toInt() and 0xFF)

fun ByteArray.watchStatusBean(): WatchStatusBean? = if (size < 3) null else WatchStatusBean()
