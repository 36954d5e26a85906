/*
 * Runs a workout on the device and reads its state. Start, pause, resume and stop each send a 36
 * code frame with the type byte and an 8-byte big-endian id, wait for the 76 code reply, and pass
 * the status to the ICallback on the main thread. A stop with status 1 then requests the oldest
 * unsynced record through SportHelp. The status and live-data queries read fixed offsets of their
 * replies and call back on the main thread, but a missing or short reply ends the coroutine with
 * no callback at all.
 */
package com.obdevex.ringsdk.sport

import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.replyStatus
import com.obdevex.ringsdk.be.requestReply
import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.bean.SportStatus
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.SportLiveDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.obdevex.ringsdk.ext.logIx

/**
 * 运动控制（36 6x，回复 76 6x）：开始 61、暂停 62、恢复 63、结束 64 的命令为 36 6x 类型(1) 运动id(8)，
 * 回复 76 6x 状态（1 成功）；65 查询运动状态；66 查询实时数据。运动记录经 SportHelp/BeSportDataUtil 同步。
 */
object SportManager : BaseManager() {

    /**
     * Reads len bytes starting at from through toIntBig; copyOfRange throws if from + len passes
     * the end, so callers check the reply size first.
     */
    private fun ByteArray.int(from: Int, len: Int) = copyOfRange(from, from + len).toIntBig()

    fun onStart(type: Int, id: Long, callback: ICallback) = control(0x61, type, id, callback)

    fun onPause(type: Int, id: Long, callback: ICallback) = control(0x62, type, id, callback)

    fun onResume(type: Int, id: Long, callback: ICallback) = control(0x63, type, id, callback)

    /**
     * 结束运动，成功后同步运动记录交给 recordCallback
     */
    fun onStop(type: Int, id: Long, callback: ICallback, recordCallback: SportRecordCallback) {
        aLifeScope.launch {
            val status = send(0x64, type, id)
            // The caller hears the stop status before any record is requested, and the record is
            // requested only when that status is 1.
            runMain { callback.result(status) }
            if (status == 1) {
                getSportRecord(recordCallback)
            }
        }
    }

    /**
     * Takes id before type, unlike onStop, and passes them in onStop's order.
     */
    fun sportStopAndGetRecord(id: Long, type: Int, callback: ICallback, recordCallback: SportRecordCallback) {
        onStop(type, id, callback, recordCallback)
    }

    /**
     * 同步一条未同步的运动记录（没有记录时回调 null）
     */
    fun getSportRecord(callback: SportRecordCallback) {
        "请求运动记录".logIx("getSportRecord")
        // The callback is queued before the request goes out, so a reply that comes back at once
        // still finds it.
        Constant.sportRecordCallback.add(callback)
        SportHelp.sendGetSportRecord()
    }

    /**
     * 查询运动状态：36 65 → 76 65 状态(1: 0 无, 1 运动中, 2 暂停, 3 未同步) 类型(1) 运动id(8)
     * 时长(4, 秒) 步数(4) 距离(4, 米) 卡路里(4, kcal)
     */
    fun getSportStatus(callback: SportStatusCallback) {
        aLifeScope.launch {
            val bytes = requestReply(byteArrayOf(0x36, 0x65), 0x7665)
            // 28 is where the last field ends (calories at 24 plus 4 bytes); a shorter or missing
            // reply never reaches the callback.
            if (bytes == null || bytes.size < 28) return@launch
            // Byte 2 is the status, bytes 4..11 the id, and byte 3 the type, passed third even
            // though the id follows it in the frame.
            val status = SportStatus(bytes.int(2, 1), bytes.copyOfRange(4, 12).toLongBig(), bytes.int(3, 1)).apply {
                duration = bytes.int(12, 4)
                steps = bytes.int(16, 4)
                distance = bytes.int(20, 4)
                calories = bytes.int(24, 4)
            }
            runMain { callback.status(status) }
        }
    }

    /**
     * 查询实时数据：36 66 类型(1) 运动id(8) → 76 66 状态(1) 心率(1) 时间(6) 时长(4, 秒) 步数(4)
     * 距离(4, 0.1m) 卡路里(4, 0.1kcal) 配速(2) 速度(2, 0.1) 步频(2)
     */
    fun getSportLiveData(type: Int, id: Long, callback: SportLiveDataCallback) {
        aLifeScope.launch {
            val cmd = ByteUtil.concatAll(byteArrayOf(0x36, 0x66, type.toByte()), id.toByteBig(8))
            val bytes = requestReply(cmd, 0x7666)
            // 32 is where cadence ends (offset 30 plus 2 bytes).
            if (bytes == null || bytes.size < 32) return@launch
            val data = SportLiveData(
                sportType = type,
                sportStatus = bytes.int(2, 1),
                hr = bytes.int(3, 1),
                time = AizoComUtil.getTimeLong(bytes.copyOfRange(4, 10)),
                duration = bytes.int(10, 4).toLong(),
                step = bytes.int(14, 4),
                dist = bytes.int(18, 4) / 10f,
                calorie = bytes.int(22, 4) / 10f,
                pace = bytes.int(26, 2),
                speed = bytes.int(28, 2) / 10f,
                cadence = bytes.int(30, 2),
            )
            runMain { callback.onSportLiveData(data) }
        }
    }

    private fun control(code: Int, type: Int, id: Long, callback: ICallback) {
        // Pause, resume and start only report the status; unlike onStop, nothing is synced
        // afterwards.
        aLifeScope.launch {
            val status = send(code, type, id)
            runMain { callback.result(status) }
        }
    }

    /** 36 code 类型 id(8) → 76 code 状态；返回 1 成功，2 失败或没有回复 */
    private suspend fun send(code: Int, type: Int, id: Long): Int {
        val cmd = ByteUtil.concatAll(byteArrayOf(0x36, code.toByte(), type.toByte()), id.toByteBig(8))
        // The reply key is 0x76 in the high byte plus the code, so a stop (0x64) waits for 0x7664.
        return requestReply(cmd, 0x7600 or code).replyStatus()
    }
}
