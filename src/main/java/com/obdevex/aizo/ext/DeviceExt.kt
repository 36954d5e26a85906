package com.obdevex.aizo.ext

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import com.obdevex.aizo.sdk.result.WatchAbout

/** The device with this MAC address, or null if the address is not valid or Bluetooth is absent. */
@SuppressLint("MissingPermission")
fun String.macToDevice(): BluetoothDevice? {
    if (!BluetoothAdapter.checkBluetoothAddress(this)) return null
    @Suppress("DEPRECATION")
    return BluetoothAdapter.getDefaultAdapter()?.getRemoteDevice(this)
}

/** Whether the watch runs on a Jieli chip (its platform name says so). */
fun WatchAbout?.isJieli(): Boolean =
    this?.terminalPlatform?.let { it.startsWith("JL", true) || it.contains("jieli", true) } == true

@JvmName("isJieliOf")
fun isJieli(about: WatchAbout?): Boolean = about.isJieli()

/** [width, height] from displayScreen "<width>x<height>@<suffix>"; 0 where not given. */
fun getScreen(about: WatchAbout?): IntArray {
    val size = about?.displayScreen?.substringBefore('@')?.split('x', 'X', '*')
    return intArrayOf(size?.getOrNull(0)?.trim()?.toIntOrNull() ?: 0, size?.getOrNull(1)?.trim()?.toIntOrNull() ?: 0)
}
