package com.obdevex.ringsdk.bean

import android.bluetooth.BluetoothDevice
import android.bluetooth.le.ScanResult
import android.os.Parcelable
import kotlinx.parcelize.Parcelize

/**
 *
 * 描述 经过封装的蓝牙设备，方便APP业务使用
 */
@Parcelize
data class ExBluetoothDevice(var name: String,//设备名称
                            var address: String,//设备地址
                            var type: Char = '-', //设备类型
                            var bluetoothDevice: BluetoothDevice,//原生的蓝牙设备
                            var scanResult: ScanResult? = null): Parcelable
