/*
 * Follows a Bluetooth scan: its start, each found device, then its end.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.ExBluetoothDevice

interface OnBluetoothSearchListener {
    fun start()
    fun search(bluetoothDevice: ExBluetoothDevice)
    fun end()
}
