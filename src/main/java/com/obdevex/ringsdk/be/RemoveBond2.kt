package com.obdevex.ringsdk.be

import android.bluetooth.BluetoothDevice

/**
 * 解除系统配对（BluetoothDevice.removeBond 为隐藏接口，通过反射调用）
 */
fun BluetoothDevice.removeBond2(): Boolean {
    return javaClass.getMethod("removeBond").invoke(this) as? Boolean ?: false
}
