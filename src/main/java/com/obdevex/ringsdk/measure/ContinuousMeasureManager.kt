/*
 * Sends continuous-measurement commands to a connected ring through BtHelper and reports the
 * outcomes through callbacks. Each send method builds a big-endian frame that starts with a
 * two-byte command code and waits for a reply tagged with the matching response code. The public
 * methods run those sends through Ktx.runIo inside aLifeScope, parse the reply and pass a result
 * to a callback or to the stored listener. startMeasure stores the listener and measure type in
 * singleton state, and stopMeasure clears them after a delay, so the stop for a session should
 * follow its start. When the device is not connected, each public method reports 0 without sending
 * anything.
 */
package com.obdevex.ringsdk.measure

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.ext.allNullOrZero
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.TimeUtil
import kotlinx.coroutines.delay
import kotlin.concurrent.thread

/**
 *  Continuous measure commands manager. <br/><br/>
 *  连续测量管理器
 *
 */
object ContinuousMeasureManager : BaseManager() {


    /** Continuous measure result listener.
     * 连续测量数据监听 */
    var continuousMeasureListener: ContinuousMeasureListener? = null


    /**
     * 当前测量的类型
     */
    private var currentMeasureType = 0


    /**
     * 获取连续测量状态。
     *
     * @param callback 测量状态回调
     */
    fun getMeasureStatus(callback: MeasureStatusCallback) {
        // Every path, including this disconnected one, answers through aLifeScope and runMain, so
        // the callback is invoked asynchronously even when no request is sent.
        if (!BtHelper.isConnect()) {
            logIx("设备未连接，不能查询测量状态", ::getMeasureStatus.name)
            aLifeScope.launch {
                runMain {
                    val measureStatus = MeasureStatus().apply {
                        status = 0
                    }
                    callback.result(measureStatus)
                }
            }
            return
        }

        aLifeScope.launch {
            val ack = Ktx.runIo { sendQueryMeasureState() }.await()
            logIx(ack.toString(), "已发送连续测量状态查询报文")
            // The split below consumes 2+1+2+8 = 13 bytes, so any shorter or missing reply is
            // reported as status 0.
            if (ack == null || ack.size < 13) {
                logIx("戒指无响应或者响应错误", ::getMeasureStatus.name)
                runMain {
                    val measureStatus = MeasureStatus().apply {
                        status = 0
                    }
                    callback.result(measureStatus)
                }
                return@launch
            }

            // The segments are the response code, one status byte, a two-byte type and an
            // eight-byte start time. For a 13-byte reply, s[1] is byte 2, s[2] is bytes 3–4 and
            // s[3] is bytes 5–12.
            val s = ack.split(intArrayOf(2, 1, 2, 8))
            val status = s[1].toIntBig()
            val type = s[2].toIntBig()
            // An all-zero or null time field becomes 0L instead of being parsed.
            val startTime = if (s[3].allNullOrZero()) 0L else s[3].toLongBig()
            logIx(
                "getMeasureStatus(), Receive measure status ack, " +
                        "MeasureStatus=${status}, MeasureType=${type}, " +
                        "StartTime=${TimeUtil.getTimeStr2(startTime)}"
            )
            runMain {
                // The start time doubles as the status id.
                callback.result(
                    MeasureStatus(
                        id = startTime,
                        type = type,
                        startTime = startTime,
                        status = status
                    )
                )
            }
        }
    }


    /**
     * 发送暂停连续测量报文
     *
     * @param measureType 测量类型
     */
    fun sendPauseMeasure(measureType: Int): ByteArray? {
        // The frame is four bytes, the command code and then the two-byte type. For measureType 3
        // it is AC 17 00 03, and the request waits for a reply beginning AC 18.
        return BtHelper.requestHex(
            ByteUtil.concatAll(
                0xAC17.toByteBig(Short.SIZE_BYTES),
                measureType.toByteBig(Short.SIZE_BYTES),
            ),
            0xAC18.toByteBig(Short.SIZE_BYTES),
            BtHelper.BT_RESPONSE_WAIT_TIME,
            "",
        )
    }

    /**
     * 发送连续测量状态查询报文
     */
    fun sendQueryMeasureState(): ByteArray? {
        // The query has no payload beyond its two-byte command code.
        return BtHelper.requestHex(
            ByteUtil.concatAll(0xAC11.toByteBig(Short.SIZE_BYTES)),
            0xAC12.toByteBig(Short.SIZE_BYTES),
            BtHelper.BT_RESPONSE_WAIT_TIME,
            "",
        )
    }

    /**
     * 发送恢复连续测量报文
     *
     * @param measureType 测量类型
     */
    fun sendResumeMeasure(measureType: Int): ByteArray? {
        return BtHelper.requestHex(
            ByteUtil.concatAll(
                0xAC19.toByteBig(Short.SIZE_BYTES),
                measureType.toByteBig(Short.SIZE_BYTES),
            ),
            0xAC1A.toByteBig(Short.SIZE_BYTES),
            BtHelper.BT_RESPONSE_WAIT_TIME,
            "",
        )
    }

    /**
     * 发送启动心率，体温等连续测量报文
     *
     * @param measureType 测量类型
     * @param measureMode 测量模式 1连续 2单次
     * @param timeSeconds 测量时间(s) 0xFFFF不限制 0其他非法
     * @param wearMode 0:正常佩戴模式
     * 1:放手机测量模式(支持心率+血氧，循环PPG)
     * @param gender 性别 0：女性 1：男性 0xFF 不提供
     * @param age 用户年龄 1~118 0xFF不提供
     * @param height 用户身高(cm) 1~254 0xFF不提供
     * @param weight 用户体重(kg) 1~254 0xFF不提供
     */
    fun sendStartMeasure(
        measureType: Int,
        measureMode: Int = 1,
        timeSeconds: Int = 0xFFFF,
        wearMode: Int = 1,
        gender: Int = 0xFF,
        age: Int = 0xFF,
        height: Int = 0xFF,
        weight: Int = 0xFF,
    ): ByteArray? {
        // The payload is 12 bytes, laid out as code(2), type(2), wearMode(1), measureMode(1),
        // seconds(2), gender, age, height and weight (1 each). wearMode is written before
        // measureMode, which is the reverse of the parameter order.
        return BtHelper.requestHex(
            ByteUtil.concatAll(
                0xAC13.toByteBig(Short.SIZE_BYTES),
                measureType.toByteBig(Short.SIZE_BYTES),
                wearMode.toByteBig(Byte.SIZE_BYTES),
                measureMode.toByteBig(Byte.SIZE_BYTES),
                timeSeconds.toByteBig(Short.SIZE_BYTES),
                gender.toByteBig(Byte.SIZE_BYTES),
                age.toByteBig(Byte.SIZE_BYTES),
                height.toByteBig(Byte.SIZE_BYTES),
                weight.toByteBig(Byte.SIZE_BYTES),
            ),
            0xAC14.toByteBig(Short.SIZE_BYTES),
            BtHelper.BT_RESPONSE_WAIT_TIME,
            "",
        )
    }


    /**
     * 发送停止连续测量报文
     *
     * @param measureType 测量类型
     */
    fun sendStopMeasure(measureType: Int): ByteArray? {
        return BtHelper.requestHex(
            ByteUtil.concatAll(
                0xAC15.toByteBig(Short.SIZE_BYTES),
                measureType.toByteBig(Short.SIZE_BYTES),
            ),
            0xAC16.toByteBig(Short.SIZE_BYTES),
            BtHelper.BT_RESPONSE_WAIT_TIME,
            "",
        )
    }

    /**
     * 启动连续测量
     *
     * @param ppiMeasureListener 测量结果监听
     * @param measureType 测量类型
     */
    fun startMeasure(
        ppiMeasureListener: ContinuousMeasureListener,
        measureType: Int,
        measureMode: Int = 1,
        timeout: Int = 0,
        wearMode: Int = 1,
    ) {
        if (!BtHelper.isConnect()) {
            logIx("设备未连接，不能启动测量", "startContinuousMeasure")
            aLifeScope.launch {
                runMain {
                    ppiMeasureListener?.onStart(0)
                }
            }
            return
        }
        // Any previous listener is replaced. stopMeasure later reports to whichever listener is
        // stored here.
        continuousMeasureListener = ppiMeasureListener
        currentMeasureType = measureType

        logIx("${::startMeasure.name}(), Added measure listener.")

        aLifeScope.launch {
            // 超时不大于0时不限制测量时间，最大0xFFFE
            val timeSeconds = if (timeout <= 0) 0xFFFF else if (timeout >= 0xffff) 0xfffe else timeout
            val ack = Ktx.runIo {
                sendStartMeasure(measureType, measureMode, timeSeconds, wearMode)
            }.await()
            logIx(ack.toString(), "已发送启动连续测量报文")
            // The result byte is read at index 4, so fewer than 5 bytes counts as failure 0.
            // Unlike the disconnected case, these onStart calls are made directly in the
            // coroutine, not through runMain.
            if (ack == null || ack.size < 5) {
                continuousMeasureListener?.onStart(0)
                return@launch
            }
            // Only 1 means success. Any other value is passed through unchanged, so 2 gives
            // onStart(2) and 0 gives onStart(0).
            val success = ack[4] == 1.toByte()
            logIx(
                "${::startMeasure.name}(), Receive start measure ack, " +
                        "result=${success}, MeasureType=${measureType}"
            )
            if (!success) {
                continuousMeasureListener?.onStart(ack[4].toInt())
            } else {
                continuousMeasureListener?.onStart(1)
            }
        }
    }

    /**
     * 停止连续测量
     */
    fun stopMeasure(measureType: Int) {
        // Nothing is reported if no listener has been stored.
        if (!BtHelper.isConnect()) {
            logIx("设备未连接，不能停止测量", "stopContinuousMeasure")
            aLifeScope.launch {
                runMain {
                    continuousMeasureListener?.onEnd(0)
                }
            }
            return
        }

        aLifeScope.launch {
            val ack = Ktx.runIo { sendStopMeasure(measureType) }.await()
            logIx(ack.toString(), "已发送停止连续测量报文")
            if (ack == null || ack.size < 5) {
                continuousMeasureListener?.onEnd(0)
                return@launch
            }
            val success = ack[4] == 1.toByte()
            logIx(
                "${::stopMeasure.name}(), Receive stop measure ack, " +
                        "result=$success, MeasureType=${measureType}"
            )
            // Unlike startMeasure, a failure here reports 0 rather than the raw result byte.
            if (!success) {
                continuousMeasureListener?.onEnd(0)
            } else {
                // 命令成功响应后等待5s，再结束测量
                val endedListener = continuousMeasureListener
                delay(5000)
                endedListener?.onEnd(1)
                // State is cleared only when no new session replaced the listener during the 5 s
                // wait. This keeps a freshly started measurement from being wiped.
                if (continuousMeasureListener === endedListener) {
                    currentMeasureType = 0
                    continuousMeasureListener = null
                }
                logIx("${::stopMeasure.name}(), Stopped measure successfully, Removed measure listener.")
            }
        }
    }


    /**
     * Produces synthetic data on a new thread. Each iteration builds a batch of 25 random samples
     * tagged freq 25, then sleeps 40 ms, and the loop has no exit condition.
     */
    private fun startTestMeasurementThread() {
        thread {
            while (true) {
                val mTime = System.currentTimeMillis()
                val res = ContinuousMeasureData.LovingRawData(
                    mac = getCurrentMac(),
                    version = mTime,
                    mTime = mTime,
                    freq = 25,
                    samplingDataList = ArrayList<SamplingData.LovingSamplingData>().apply {
                        // hr falls within 60–100, temp within 36.5–37.0, axis_x within ±65535,
                        // axis_y is non-negative and axis_z is non-positive.
                        for (i in 1..25) {
                            add(
                                SamplingData.LovingSamplingData(
                                    time = System.currentTimeMillis(),
                                    hr = (60..100).random(),
                                    temp = 36.5f + (0..5).random() * 0.1f,
                                    axis_x = (-65535..65535).random(),
                                    axis_y = (0..65535).random(),
                                    axis_z = (-65535..0).random(),
                                )
                            )
                        }
                    }
                )
                // The listener is read on every iteration, so later changes to it are picked up,
                // and a batch is dropped while the listener is null.
                continuousMeasureListener?.onReceiveData(res)
                Thread.sleep(40)
            }
        }
    }


}
