package com.obdevex.ringsdk.be

/**
 * 当前设备的MAC：已绑定的设备优先，其次为蓝牙连接对象的MAC，都没有时为空串
 */
fun getCurrentMac(): String {
    return DeviceManager.currentDevice?.mac?.ifEmpty { null } ?: BtHelper.mac() ?: ""
}
