package com.obdevex.aizo.ext

import com.obdevex.aizo.sdk.bean.AlarmClock
import com.obdevex.aizo.sdk.bean.CurrentDials
import com.obdevex.aizo.sdk.bean.DrinkRemind
import com.obdevex.aizo.sdk.bean.MedicationRemind
import com.obdevex.aizo.sdk.bean.SitRemind
import com.obdevex.aizo.sdk.bean.SleepDetail
import com.obdevex.aizo.sdk.bean.StepInfo
import com.obdevex.aizo.sdk.result.DeviceStatus
import com.obdevex.aizo.sdk.result.SwitchConfig
import com.obdevex.aizo.sdk.result.WatchAbout
import com.obdevex.aizo.sdk.result.WatchConfig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.ext.unicodeDecode

/*
 * Parsers of the device's replies. Each takes the whole payload, command bytes included.
 * Layouts (time = 6 bytes [yy-2000, MM, dd, HH, mm, ss], name = 32 bytes UTF-16BE, zero-filled):
 *   78 78 01 maxDialNum [contactCount]                        switch_
 *   78 78 02 battery%                                         status
 *   78 78 03 UTF-8 "terminalPlatform;hwModel;sfVersion;resVersion;uiSystemVer;customerCode;
 *            batteryModel;serialNumber;reserved;dialShape;displayScreen;dialThumbWidth;dialThumbHeight"   about
 *   78 78 04 one byte per WatchConfig flag, in its order (non-zero = supported)   config
 *   73 73 time step(4)                                        stepInfo
 *   sleep record: time mode flag                              sleepDetail
 *   dial record (18): dialId (16, ASCII, zero-filled) isCurrent watchLocal   allDialsBean
 *   34 36 time count, then per alarm: id 1 cycle hh mm open name status      alarmClock
 *   cmd(2) time count, then per remind: id 5×(hh mm, FF FF unset) cycle name status   medicationRemind
 *   cmd(2) time startHH startMM endHH endMM notDisturb open   drinkWater / sitRemind
 * The alarm and medication records are the bodies the save requests send (ReminderHelper).
 */

private const val HEAD = 3
private const val TIMED = 8

fun switch_(bytes: ByteArray?): SwitchConfig? {
    if (bytes == null || bytes.size < HEAD + 1) return null
    return SwitchConfig(bytes[HEAD].u(), bytes.getOrNull(HEAD + 1)?.u())
}

@JvmName("switchOf")
fun ByteArray.switch_(): SwitchConfig? = switch_(this)

fun status(bytes: ByteArray?): DeviceStatus? {
    if (bytes == null || bytes.size < HEAD + 1) return null
    return DeviceStatus(bytes[HEAD].u())
}

fun about(bytes: ByteArray?): WatchAbout? {
    if (bytes == null || bytes.size <= HEAD) return null
    val f = String(bytes, HEAD, bytes.size - HEAD, Charsets.UTF_8).trimEnd('\u0000').split(';')
    fun s(i: Int) = f.getOrNull(i)?.takeIf { it.isNotEmpty() }
    return WatchAbout(
        s(0), s(1), s(2), s(3), s(4), s(5), s(6), s(7), s(8),
        s(9)?.toIntOrNull(), s(10), s(11)?.toIntOrNull(), s(12)?.toIntOrNull()
    )
}

fun config(bytes: ByteArray?): WatchConfig? {
    if (bytes == null || bytes.size <= HEAD) return null
    fun b(i: Int) = (bytes.getOrNull(HEAD + i) ?: 0).toInt() != 0
    return WatchConfig(b(0), b(1), b(2), b(3), b(4), b(5), b(6), b(7), b(8), b(9), b(10), b(11))
}

fun stepInfo(bytes: ByteArray?): StepInfo? {
    if (bytes == null || bytes.size < TIMED + 4) return null
    return StepInfo(time(bytes, 2), bytes.copyOfRange(TIMED, TIMED + 4).toIntBig())
}

fun ByteArray.sleepDetail(mac: String): SleepDetail? {
    if (size < 8) return null
    return SleepDetail(mac, 0, time(this, 0), this[6].u(), this[7].u())
}

fun allDialsBean(bytes: ByteArray, mac: String): CurrentDials? {
    if (bytes.size < 18) return null
    val dialId = String(bytes, 0, 16, Charsets.US_ASCII).trimEnd('\u0000').trim()
    if (dialId.isEmpty()) return null
    return CurrentDials(mac, dialId, bytes[16].toInt() == 1, bytes[17].toInt() == 1)
}

fun alarmClock(bytes: ByteArray?, mac: String): MutableList<AlarmClock>? = records(bytes, 39) { r ->
    AlarmClock(
        mac = mac,
        time = r[3].u() * 60 + r[4].u(),
        name = r.copyOfRange(6, 38).unicodeDecode(),
        cycle = r[2].u().let { if (it == 0x80) 0 else it },
        isOpen = r[5].toInt() == 1,
        status = r[38].u(),
        alarmId = r[0].u()
    )
}

fun medicationRemind(bytes: ByteArray?, mac: String): MutableList<MedicationRemind>? = records(bytes, 45) { r ->
    val times = (0 until 5).filter { r[1 + it * 2] != 0xFF.toByte() }.map { r[1 + it * 2].u() * 60 + r[2 + it * 2].u() }
    MedicationRemind(
        mac = mac,
        remianId = r[0].u(),
        remindTime = times.toIntArray(),
        cycle = r[11].u().let { if (it == 0x80) 0 else it },
        medicationName = r.copyOfRange(12, 44).unicodeDecode(),
        status = r[44].u()
    )
}

fun drinkWater(bytes: ByteArray?, mac: String): DrinkRemind? {
    if (bytes == null || bytes.size < TIMED + 6) return null
    val b = bytes.copyOfRange(TIMED, TIMED + 6)
    return DrinkRemind(mac, b[0].u() * 60 + b[1].u(), b[2].u() * 60 + b[3].u(), b[4].toInt() == 1, b[5].toInt() == 1)
}

fun sitRemind(bytes: ByteArray?, mac: String): SitRemind? = drinkWater(bytes, mac)?.let {
    SitRemind(it.mac, it.startTime, it.endTime, it.isNotDisturb, it.isOpen)
}

/** count at byte 8, then count records of size bytes. */
private fun <T> records(bytes: ByteArray?, size: Int, parse: (ByteArray) -> T): MutableList<T>? {
    if (bytes == null || bytes.size <= TIMED) return null
    val count = minOf(bytes[TIMED].u(), (bytes.size - TIMED - 1) / size)
    return MutableList(count) { i -> parse(bytes.copyOfRange(TIMED + 1 + i * size, TIMED + 1 + (i + 1) * size)) }
}

private fun time(bytes: ByteArray, from: Int) = AizoComUtil.getTimeLong(bytes.copyOfRange(from, from + 6))

private fun Byte.u() = toInt() and 0xFF
