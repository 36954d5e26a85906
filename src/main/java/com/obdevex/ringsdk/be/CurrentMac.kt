package com.obdevex.ringsdk.be

/**
 * 当前设备的MAC（与 getCurrentMac() 同值）
 */
val currentMac: String
    get() = getCurrentMac()
