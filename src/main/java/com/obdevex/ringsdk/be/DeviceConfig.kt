package com.obdevex.ringsdk.be

/**
 * 设备功能配置清单（7878 子类型 0x04）。
 * 报文：78 78 04，之后每项功能一个字节，顺序与下面的属性顺序相同（0 不支持，>0 支持或取值）。
 */
data class DeviceConfig(
    val isTouchSet: Int = 0,
    val heartRateMonitoring: Int = 0,
    val sleepMonitoring: Int = 0,
    val bloodOxygenMonitoring: Int = 0,
    val temperatureMonitoring: Int = 0,
    val ecgMonitoring: Int = 0,
    val pressureMonitoring: Int = 0,
    val supportSos: Int = 0,
    val sosTriggerMode: Int = 0,
    val supportWakeupByGesture: Int = 0,
    val vibrate: Int = 0,
    val moodMonitoring: Int = 0,
    val bloodSugarMonitoring: Int = 0,
    val bloodPressureMonitoring: Int = 0,
    val msgNotify: Int = 0,
    val isHeartRateSupport: Int = 0,
    val sportVersion: Int = 0,
    val careReminder: Int = 0,
    val supportUltraviolet: Int = 0,
    val supportVoiceRecord: Int = 0,
) {
    companion object {
        /** 功能项个数 */
        const val SIZE = 20

        /** 从 3 字节头之后逐字节读取；报文较短时缺少的项为 0 */
        fun parse(data: ByteArray): DeviceConfig {
            val v = IntArray(SIZE) { i -> if (3 + i < data.size) data[3 + i].toInt() and 0xFF else 0 }
            return DeviceConfig(
                v[0], v[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8], v[9],
                v[10], v[11], v[12], v[13], v[14], v[15], v[16], v[17], v[18], v[19]
            )
        }
    }
}
