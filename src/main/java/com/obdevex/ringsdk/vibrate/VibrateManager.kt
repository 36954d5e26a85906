/*
 * Builds 3B command frames for the vibration settings and reads the 7B replies. The queries block
 * on BtHelper.requestHex with the expected reply prefix and read count-prefixed records of fixed
 * size through records. The setters suspend in send, which waits through requestReply and counts
 * byte 2 equal to 1 as success. Alarm records are 22 bytes, written by alarmBytes and read back in
 * getAllAlarm with the same layout, while the call event is sent without waiting for any reply.
 */
package com.obdevex.ringsdk.vibrate

import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.requestReply
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.ext.logIx

/**
 * 振动相关（3B xx，回复 7B xx）：触控振动开关、健康预警振动、振动闹钟、振动体验、来电事件。
 * 查询类函数为阻塞调用，需在IO线程执行；设置的回复为 7B xx 状态（1 成功）。
 */
object VibrateManager {

    /** 振动体验类型：消息提醒 */
    const val VIBRATE_TYPE_NOTIFICATION_EVENT = 1

    /** 闹钟名称字节数（UTF-8，不足补0） */
    private const val ALARM_NAME_SIZE = 16

    /** 一条闹钟记录的字节数：id 开关 重复 时 分 时长 名称(16) */
    private const val ALARM_SIZE = 6 + ALARM_NAME_SIZE

    /**
     * 查询触控振动开关：3B 01 类型 → 7B 01 个数 + 个数×(类型, 开关)
     */
    fun query(type: Int): List<VibrateToggleModel> {
        val bytes = BtHelper.requestHex(byteArrayOf(0x3B, 0x01, type.toByte()), byteArrayOf(0x7B, 0x01))
        // Each record is two unsigned bytes, type then switch; a null reply gives an empty list.
        return records(bytes, 2).map { VibrateToggleModel(it[0], it[1]) }
    }

    /**
     * 设置触控振动开关：3B 02 个数 + 个数×(类型, 开关) → 7B 02 状态
     */
    suspend fun setToggle(list: List<VibrateToggleModel>): Boolean {
        // Three header bytes plus two bytes per entry; entries are written in list order.
        val cmd = ByteArray(3 + list.size * 2)
        cmd[0] = 0x3B; cmd[1] = 0x02; cmd[2] = list.size.toByte()
        list.forEachIndexed { i, m ->
            cmd[3 + i * 2] = m.type.toByte()
            cmd[4 + i * 2] = m.status.toByte()
        }
        return send(cmd)
    }

    /**
     * 查询健康预警振动：3B 03 类型（0 全部）→ 7B 03 个数 + 个数×(类型, 过高开关, 过高值, 过低开关, 过低值)
     */
    fun getWaining(type: Int): List<VibrateWainingModel> {
        val bytes = BtHelper.requestHex(byteArrayOf(0x3B, 0x03, type.toByte()), byteArrayOf(0x7B, 0x03))
        // The five unsigned bytes map in order to type, high switch, high value, low switch and
        // low value.
        return records(bytes, 5).map { VibrateWainingModel(it[0], it[1], it[2], it[3], it[4]) }
    }

    /**
     * 设置健康预警振动：3B 04 类型 过高开关 过高值 过低开关 过低值 → 7B 04 状态
     */
    suspend fun setWarning(model: VibrateWainingModel): Boolean {
        return send(
            byteArrayOf(
                0x3B, 0x04, model.type.toByte(), model.tooHighToggle.toByte(), model.tooHighValue.toByte(),
                model.tooLowToggle.toByte(), model.tooLowValue.toByte()
            )
        )
    }

    /**
     * 查询全部振动闹钟：3B 05 → 7B 05 个数 + 个数×闹钟记录（见 alarmBytes）
     */
    fun getAllAlarm(): List<AlarmModel> {
        val bytes = BtHelper.requestHex(byteArrayOf(0x3B, 0x05), byteArrayOf(0x7B, 0x05))
        if (bytes == null || bytes.size < 3) return emptyList()
        // The count is clamped to what the reply really holds: a count byte of 3 with 50 bytes in
        // total gives (50 - 3) / 22 = 2 alarms.
        val count = minOf(bytes[2].toInt() and 0xFF, (bytes.size - 3) / ALARM_SIZE)
        return List(count) { i ->
            val p = 3 + i * ALARM_SIZE
            // Reads byte k of the current record, unsigned.
            val u = { k: Int -> bytes[p + k].toInt() and 0xFF }
            val nameBytes = bytes.copyOfRange(p + 6, p + ALARM_SIZE)
            // The name ends at its first zero byte; with no zero, all 16 bytes are decoded.
            val nameLen = nameBytes.indexOf(0).let { if (it < 0) ALARM_NAME_SIZE else it }
            AlarmModel(
                id = u(0),
                isOpen = u(1),
                repeats = CharArray(7) { d -> if (u(2) and (1 shl d) != 0) '1' else '0' },
                time = (u(3) * 60 + u(4)).toLong(),
                duration = u(5),
                name = String(nameBytes, 0, nameLen, Charsets.UTF_8),
            )
        }
    }

    /**
     * 添加/删除/修改振动闹钟：3B 06 操作(1 添加, 2 删除, 3 修改) + 闹钟记录 → 7B 06 状态
     */
    suspend fun setAlarm(alarm: AlarmModel): Boolean {
        return send(ByteUtil.concatAll(byteArrayOf(0x3B, 0x06, alarm.opType.toByte()), alarmBytes(alarm)))
    }

    /**
     * 闹钟记录：id 开关 重复(位0..6 对应 repeats[0..6]) 时 分 时长 名称(UTF-8 16字节)
     */
    private fun alarmBytes(alarm: AlarmModel): ByteArray {
        var repeat = 0
        for (d in 0 until minOf(7, alarm.repeats.size)) {
            // Bit d stands for repeats[d], so "1000001" gives 0x41; both '1' and char code 1 count
            // as set, and characters past the seventh are ignored.
            if (alarm.repeats[d] == '1' || alarm.repeats[d] == '\u0001') repeat = repeat or (1 shl d)
        }
        // copyOf pads with zero bytes up to 16 or cuts longer names at byte 16.
        val name = alarm.name.toByteArray(Charsets.UTF_8).copyOf(ALARM_NAME_SIZE)
        return ByteUtil.concatAll(
            byteArrayOf(
                alarm.id.toByte(), alarm.isOpen.toByte(), repeat.toByte(),
                (alarm.time / 60).toInt().toByte(), (alarm.time % 60).toInt().toByte(), alarm.duration.toByte()
            ), name
        )
    }

    /**
     * 振动体验（测试振动、消息提醒）：3B 07 类型 → 7B 07 状态
     */
    suspend fun sendExperience(type: Int): Boolean {
        return send(byteArrayOf(0x3B, 0x07, type.toByte()))
    }

    /**
     * 通知设备来电事件：3B 08 事件类型，不等待回复
     */
    fun sendCallEvent(eventType: Int) {
        "来电事件 eventType=$eventType".logIx("sendCallEvent")
        // The one-argument requestHex is used, so no reply is awaited and nothing reports success.
        BtHelper.requestHex(byteArrayOf(0x3B, 0x08, eventType.toByte()))
    }

    /** 发送设置命令，回复 7B xx 的第3个字节为1表示成功 */
    private suspend fun send(cmd: ByteArray): Boolean {
        // The reply key comes from the command byte, so 3B 06 waits for 0x7B06; bytes[2] is
        // compared signed, so only the value 1 passes.
        val bytes = requestReply(cmd, (0x7B shl 8) or (cmd[1].toInt() and 0xFF))
        return bytes != null && bytes.size >= 3 && bytes[2].toInt() == 1
    }

    /** 回复中 个数 + 个数×size 字节的记录，每个字节按无符号读取 */
    private fun records(bytes: ByteArray?, size: Int): List<IntArray> {
        if (bytes == null || bytes.size < 3) return emptyList()
        // Same clamp as in getAllAlarm: never more records than the bytes after the three-byte
        // header can hold.
        val count = minOf(bytes[2].toInt() and 0xFF, (bytes.size - 3) / size)
        return List(count) { i -> IntArray(size) { k -> bytes[3 + i * size + k].toInt() and 0xFF } }
    }
}
