package com.obdevex.aizo.base

import java.util.UUID

/**
 * 蓝牙通道配置。
 * The repo gives only the default GATT service 0000fe02-...; the characteristic UUIDs below are
 * picked on the same base (fe03-fe07), and both SPP UUIDs are the standard Serial Port Profile UUID.
 */
object AizoBeConfig {
    /** 帧头中的4位蓝牙协议版本 */
    const val bleVer: Int = 1

    /** HEX数据写入特征值 */
    val HEX_WRITE: UUID = UUID.fromString("0000fe03-0000-1000-8000-00805f9b34fb")

    /** BLE写入特征值（同 HEX_WRITE） */
    val BLE_WRITE_UUID: UUID = HEX_WRITE

    /** 设备数据通知特征值 */
    val BLE_NOTIFY_UUID: UUID = UUID.fromString("0000fe04-0000-1000-8000-00805f9b34fb")

    /** ACK写入特征值 */
    val ACK_WRITE_NOTITY: UUID = UUID.fromString("0000fe05-0000-1000-8000-00805f9b34fb")

    /** 心电HEX写入特征值 */
    val HEX_WRITE_ECG: UUID = UUID.fromString("0000fe06-0000-1000-8000-00805f9b34fb")

    /** 心电ACK写入特征值 */
    val ACK_WRITE_NOTITY_ECG: UUID = UUID.fromString("0000fe07-0000-1000-8000-00805f9b34fb")

    /** SPP服务 */
    val SPP_SERVICE_UUID: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    /** 杰理SPP */
    val Jl_SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
}
