/*
 * Parses a buffer of length-prefixed PPI measurement blocks from the ring and hands the results to
 * registered listeners on the main thread. It delivers either raw PPI records or emotion results
 * fetched through EmotionHttp. handlePpiData_Mood walks the blocks in order, skips header-only
 * blocks, and drops measurements whose base time is not newer than lastMeasureId or whose summed
 * intervals fall below Constant.PPI_MEASUREMENT_TIME_THRESHOLD. The shared emotionDataMode flag
 * picks the output path; it is set through setEmotionCallBackDataModel and reset to 0. Emotion
 * requests also need MOOD authorization for currentMac.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntSmall
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.bean.EmotionModel
import com.obdevex.ringsdk.bean.EmotionRawData
import com.obdevex.ringsdk.bean.data.PpiItemBean
import com.obdevex.ringsdk.bean.data.PpiMeasureData
import com.obdevex.ringsdk.bean.data.PpiMeasureDataUpmoodRequestBean
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ext.toDataString
import com.obdevex.ringsdk.util.DeviceAuthManager
import com.obdevex.ringsdk.util.TimeUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdevex.aizo.ble.util.Ktx.runMain

/**
 * ppi数据处理工具类
 */
object BePpiDataUtil {

    /**
     * Read several times during handlePpiData_Mood; only the value 1 selects raw PPI output, and
     * any other value takes the emotion path.
     */
    var emotionDataMode = 0     // 情绪数据回调模式: 0-情绪数据, 1-PPI原始数据


    /*-----------------------------------------------PPI数据回调 start----------------------------------------------------*/
    /**
     * 回调PPI原始数据
     */
    suspend fun callbackEmotionRawDatas(emotionRawDatas: List<EmotionRawData>?) {
        // A null input still reaches every raw-data listener as an empty list, so one call always
        // produces one notification per listener.
        if (emotionRawDatas == null) {
            logBx("没有情绪原始数据，回调空队列")
            // Awaiting the main-thread job suspends the caller until every listener has been
            // invoked.
            runMain {
                Constant.emotionRawDataCallback.forEach {
                    it.onEmotions(arrayListOf())
                }
            }.await()
            return
        }

        logBx("回调情绪原始数量队列")
        runMain {
            Constant.emotionRawDataCallback.forEach {
                it.onEmotions(emotionRawDatas)
            }
        }.await()
    }

    /**
     * 回调情绪数据
     */
    suspend fun callbackEmotions(emotions: List<EmotionModel>?) {
        // Same contract as the raw variant: null becomes an empty list for each emotion listener.
        if (emotions == null) {
            logBx("没有情绪数据，回调空队列")
            runMain {
                Constant.emotionCallback.forEach {
                    it.onEmotions(arrayListOf())
                }
            }.await()
            return
        }

        logBx("回调情绪数量队列")
        runMain {
            Constant.emotionCallback.forEach {
                it.onEmotions(emotions)
            }
        }.await()
    }
    /*-----------------------------------------------PPI数据回调 end----------------------------------------------------*/



    /*-----------------------------------------------工具方法 start----------------------------------------------------*/
    fun getPktDataLength(pktBytes: ByteArray, startIndex: Int): Int {
        // Copies two bytes at startIndex and converts them with toIntBig; System.arraycopy throws
        // if fewer than two bytes remain.
        var tempBytes = ByteArray(2)
        System.arraycopy(pktBytes, startIndex, tempBytes, 0, 2)
        return tempBytes.toIntBig()
    }

    fun getPktDataLength_LittleEnd(pktBytes: ByteArray, startIndex: Int): Int {
        var tempBytes = ByteArray(2)
        System.arraycopy(pktBytes, startIndex, tempBytes, 0, 2)
        return tempBytes.toIntSmall()
    }


    /**
     * 格式化PPI数据并回调情绪原始数据
     */
    suspend fun handlePpiData_Mood(dataType: Int, pktBytes: ByteArray?, lastMeasureId: Long): Int {

        logBx("情绪PPI数据解析, 数据块总长度=${pktBytes?.size}")

        val emotions = ArrayList<EmotionModel>() // 回调数据队列
        // A buffer under 16 bytes cannot hold one block header, so the listeners of the current
        // mode get an empty list and 0 is returned.
        if (pktBytes == null || pktBytes.size < 16) {
            logBx("情绪PPI数据为空, 直接回调")
            if (emotionDataMode == 1) { // 情绪原始数据
                logBx("回调PPI原始数据")
                callbackEmotionRawDatas(null)
            } else {    // 情绪数据
                // PPI数据不足时也回调空队列
                logBx("请求情绪分析数据")
                callbackEmotions(null)
            }
            return 0
        } else {
            var cursorPos = 0
            // Each block's length counts its own 2-byte length field, so the block occupies
            // [start, start + dataLength).
            var dataLength = getPktDataLength(pktBytes, cursorPos)
            logBx("开始解析情绪PPI数据, 数据起始位置=0, 数据块长度=${dataLength}")

            val length = pktBytes.size
            var index = 0
            val ppiMeasureDatas = ArrayList<PpiMeasureData>() // 待上传处理的数据找
            val emotionRawDatas = ArrayList<EmotionRawData>()   // 情绪原始数据队列
            do {
                // cursorPos is moved to the block's end before parsing; a block running past the
                // buffer stops the loop, and what was gathered so far is still delivered.
                cursorPos += dataLength
                if (cursorPos > pktBytes.size) {
                    break
                }

                when {
                    // A zero length would never advance cursorPos, so parsing ends here and 0 is
                    // returned without invoking any listener.
                    dataLength == 0 -> {
                        logBx("数据长度为0, 结束情绪数据处理, 当前位置=${cursorPos}")
                        return 0
                    }

                    // A block of 16 bytes or fewer holds only a header; the next length is read at
                    // its end, e.g. length 16 at offset 0 gives the next read at 16, and continue
                    // re-enters the loop, which adds that length.
                    dataLength <= 16 -> {
                        // ppi数据块太小，不能兼容正常逻辑
                        if (cursorPos + 2 > pktBytes.size) {
                            break
                        }
                        dataLength = getPktDataLength(pktBytes, cursorPos)
                        logBx("本情绪数据长度<=16, 无PPI数据, 直接取下一个情绪数据, 数据起始位置=${cursorPos}, 数据块长度=${dataLength}")
                        continue
                    }
                }
                // Counts only blocks that carry PPI values; it is used in log lines.
                index++

                // PPI数据
                val ppiItemList = ArrayList<PpiItemBean>()
                val ppiItemDataLength = dataLength - 16

                // ▼▼▼ start:  拆包 ▼▼▼
                val len = IntArray(6)
                // Header layout: 2-byte length, 6-byte time, 1-byte value width, 1-byte
                // coefficient, 6 bytes not read here, then dataLength - 16 bytes of PPI values.
                len[0] = 2//2
                len[1] = 6//6
                len[2] = 1//1
                len[3] = 1//1
                len[4] = 6//6
                len[5] = dataLength - 16
                var pktBytes1 = ByteArray(dataLength)
                System.arraycopy(pktBytes, cursorPos - dataLength, pktBytes1, 0, dataLength)
                val itemsBytes = pktBytes1.split(len)
                // Base time of the measurement; it seeds the item timestamps and is compared with
                // lastMeasureId.
                val times = AizoComUtil.getTimeLong(itemsBytes[1])
                var ppi_single_data_len = 2 //默认单个数据长度2个字节
                var ppi_single_data_coefficient = 1 //默认单个数据的系数1
                // Width and coefficient from the header apply only when both bytes are non-zero;
                // otherwise each value is 2 bytes with coefficient 1, which also keeps the
                // division below from using a zero width.
                if (!BeDataReceive.isAllZero(itemsBytes[2]) && !BeDataReceive.isAllZero(itemsBytes[3])) {
                    ppi_single_data_len = itemsBytes[2].toIntBig()
                    ppi_single_data_coefficient = itemsBytes[3].toIntBig()
                }

                var ppiData = itemsBytes[5]
                logBx("第${index}个情绪数据, 数据起始位置=${cursorPos - dataLength}, 测量时间=${times}, 数据块长度=${dataLength}, 单PPI数据字节数=${ppi_single_data_len}, PPI数据系数=${ppi_single_data_coefficient}, PPI数据长度=${ppiItemDataLength}")
                // ▲▲▲ end:  拆包 ▲▲▲

                val ppiNum = ppiData.size / ppi_single_data_len
                // ppiNum drops trailing bytes that don't fill a whole value (7 bytes at width 2
                // gives 3 values). Timestamps are cumulative: base 1000 with values 800 and 820
                // gives 1800 and 2620.
                var calcTime = times
                for (i in 0 until ppiNum) {
                    val tempBytes = ByteArray(ppi_single_data_len)
                    System.arraycopy(ppiData, i * ppi_single_data_len, tempBytes, 0, ppi_single_data_len)
                    // The raw value is scaled by the header coefficient before use as interval and
                    // timestamp increment.
                    val currentPpi = tempBytes.toIntBig() * ppi_single_data_coefficient
                    calcTime += currentPpi
                    ppiItemList.add(PpiItemBean(calcTime.toString(), currentPpi.toString()))
                }

                val measureTime = times.toDataString("yyyy-MM-dd HH:mm:ss")
                val ppiItemList1Str = Gson().toJson(ppiItemList, object : TypeToken<ArrayList<PpiItemBean>>() {}.type)
                logBx("第${index}个情绪数据, 数据起始位置=${cursorPos - dataLength}, 测量时间=${measureTime}, 数据块长度=${dataLength}, PPI数据长度=${ppiItemDataLength}, PPI数据个数=${ppiItemList.size}, PPI数据=${ppiItemList1Str}")

                // Already-reported measurements are still parsed so the cursor advances, but
                // produce no output.
                if (times <= lastMeasureId) {
                    logBx("本次情绪测量已经回调过，测量时间=${times.toDataString("yyyy-MM-dd HH:mm:ss")}")
                } else {
                    // Sorts by numeric timestamp; the timestamps are stored as strings.
                    ppiItemList.sortBy { it.timestamp.toLong() }   // 按照时间排序

                    // 计算PPI测量时长，太短的不回调情绪
                    var totalPpiMeasureTime = 0L
                    // Total measurement span is the sum of intervals, not last minus first
                    // timestamp.
                    ppiItemList.forEach {
                        totalPpiMeasureTime += it.ppi.toLong()
                    }
                    if (totalPpiMeasureTime < Constant.PPI_MEASUREMENT_TIME_THRESHOLD) {
                        logBx("本次PPI测量时长不足, 测量时间=${times.toDataString("yyyy-MM-dd HH:mm:ss")}")
                    } else {
                        if (emotionDataMode == 1) {   // 情绪原始数据
                            // In raw mode the measurement is kept as-is for listeners and no
                            // request is made.
                            val emotionRawData = EmotionRawData(currentMac, times, ppiItemList)

                            val emotionRawDataStr =
                                Gson().toJson(emotionRawData, object : TypeToken<EmotionRawData>() {}.type)
                            logBx("生成PPI原始数据对象=${emotionRawDataStr}")

                            emotionRawDatas.add(emotionRawData)
                        } else {        // 情绪数据
                            val ppiMeasureData = PpiMeasureData(currentMac, times, ppiItemList)
                            ppiMeasureDatas.add(ppiMeasureData)
                        }
                    }

                }

                // Two more bytes are needed to read the next block's length; otherwise the buffer
                // is finished.
                if (cursorPos + 2 <= length) {    // 当前块数据未结束，还有下一个情绪数据包
                    dataLength = getPktDataLength(pktBytes, cursorPos)
                    logBx("下一个情绪数据, 数据起始位置=${cursorPos}, 数据块长度=${dataLength}")
                } else {    // 当前块数据结束了，所有情绪数据已接收完毕
                    logBx("数据长度超过剩余字节数, 结束情绪数据处理, 当前位置=${cursorPos}")
                    break
                }
            } while (true)

            // 1.情绪原始数据回调
            if (emotionDataMode == 1) {   // 情绪原始数据
                // Raw mode ends here with 1, delivering a possibly empty list; emotion listeners
                // are not called.
                logBx("回调PPI原始数据")
                runMain {
                    Constant.emotionRawDataCallback.forEach {
                        it.onEmotions(emotionRawDatas)
                    }
                }.await()
                return 1
            }

            // 2.上传PPI(情绪)数据到服务器
            logBx("回调情绪数据")
            // With no qualifying measurement, no request is sent and emotion listeners get an
            // empty list below.
            if (ppiMeasureDatas.size > 0) {
                "请求情绪分析API, PPI测量数据个数=${ppiMeasureDatas.size}".logBx("handlePpiData_Mood")

                val haveEmotionAuthority =
                    DeviceAuthManager.checkDeviceAuthorityByType(currentMac, DeviceAuthManager.AuthType.MOOD)
                // Missing MOOD authority returns 0 without notifying any listener.
                if (!haveEmotionAuthority) {
                    "该戒指未获得情绪功能授权".logIx()
                    return 0
                }

                val ppiMeasureDataUpmoodRequestBeans = ArrayList<PpiMeasureDataUpmoodRequestBean>()
                ppiMeasureDatas.forEach {
                    // The request keeps only a formatted time and the interval values; item
                    // timestamps are not sent.
                    val datetime = TimeUtil.getTimeStr2(it.datetime)

                    val ppiItem = it.ppiData
                    val ppiItemStrList_MoodRequest = ArrayList<String>()
                    ppiItem.forEach { bean ->
                        ppiItemStrList_MoodRequest.add(bean.ppi)
                    }
                    val ppi = ppiItemStrList_MoodRequest.toMutableList()

                    ppiMeasureDataUpmoodRequestBeans.add(PpiMeasureDataUpmoodRequestBean(datetime, ppi))
                }
                // The request runs on the IO dispatcher while this coroutine suspends for its
                // result.
                val emotionModel = Ktx.runIo {
                    EmotionHttp.requestEmotionApi_Upmood(ppiMeasureDataUpmoodRequestBeans)
                }.tryAwait()
                // A failed request, a null response or null data leaves emotions empty, and listeners
                // still get that empty list.
                emotionModel?.data?.let { emotions.addAll(it) }

            }
        }

        // 回调情绪数据队列
        runMain {
            // Reached in emotion mode after parsing, with whatever results were collected,
            // possibly none.
            Constant.emotionCallback.forEach {
                it.onEmotions(emotions)
            }
        }.await()
        return 1
    }

    /*-----------------------------------------------工具方法 end----------------------------------------------------*/

    /**
     * 设置情绪自动测量间隔(分钟)
     */
    suspend fun setEmotionMeasureInterval(interval: Int, callback: BCallback) {
        // The helper's result is passed to the callback on the main thread, and this function
        // waits until it has run.
        val result = EmotionIntervalHelper.setInterval(interval)
        runMain { callback.result(result) }.await()
    }

    fun resetEmotionCallBackDataModel() {
        // Restores the default emotion-data mode.
        emotionDataMode = 0
    }

    /**
     * 设置情绪回调方式：0-情绪数据回调，1-PPI原始数据回调
     */
    fun setEmotionCallBackDataModel(model: Int) {
        // The value is stored unchecked; anything other than 1 behaves like 0 during parsing.
        emotionDataMode = model
    }
}
