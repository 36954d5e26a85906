/*
 * Parses UV index readings from single packets and from whole data blocks, and hands a batch to
 * one stored callback. parseUvData is the shared step: processRealtimeUvDataPkt strips a two-byte
 * header first, and processUvData slices a block into fixed-length records. Records with an
 * all-zero or invalid time are dropped silently.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.bean.UvItem
import com.obdevex.ringsdk.bean.UvResultBean
import com.obdevex.ringsdk.callback.UvResultCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.runUvDataNotConnected
import com.obdevex.ringsdk.runUvDataSync
import com.obdevex.ringsdk.util.TimeUtil

/**
 * 紫外线数据解析（实时 7176、主动测量 7152 类型8、原始数据传输 CC21 类型8）
 */
object BeUvDataParser {

    /**
     * Only one listener is kept; adding another replaces it, and delivery is skipped while it is
     * null.
     */
    var uvResultCallback: UvResultCallback? = null

    fun addUvDataCallback(callback: UvResultCallback) {
        uvResultCallback = callback
    }

    fun clearUvDataCallback() {
        uvResultCallback = null
    }

    suspend fun notifyNotConnected() {
        runUvDataNotConnected()
    }

    suspend fun getUvData(date: Long) {
        runUvDataSync(date)
    }

    /**
     * 实时紫外线报文7176：报文头(2) + 紫外线数据
     */
    fun processRealtimeUvDataPkt(bytes: ByteArray): UvItem? {
        // A header-only packet passes an empty array on, which parseUvData rejects as too short.
        if (bytes.size < 2) return null
        return parseUvData(bytes.copyOfRange(2, bytes.size))
    }

    /**
     * 单条紫外线数据：时间(6) 紫外线指数(2，0.1)
     */
    fun parseUvData(data: ByteArray?): UvItem? {
        "解析紫外线测量数据.".logBx("parseUvData")
        val packet = data ?: return null
        // A record needs 6 time bytes and 2 value bytes.
        if (packet.size < 8) return null
        val splitData = packet.split(6, 2)
        if (splitData.size < 2) return null
        // An all-zero time is treated as no reading and skipped.
        if (BeDataReceive.isAllZero(splitData[0])) return null
        if (!TimeUtil.checkDataTime(splitData[0])) {
            "测量时间无效，丢弃不处理.".logBx()
            return null
        }
        // 紫外线指数以0.1为单位
        val uv = UvItem(AizoComUtil.getTimeLong(splitData[0]), splitData[1].toIntBig() * 0.1f)
        "UV数据: time=${TimeUtil.getTimeStr2(uv.time)}, uvi=${uv.uvi}".logBx()
        return uv
    }

    /**
     * 原始数据传输（类型8）结束后的紫外线数据块：版本(1) 单条长度(1) 数据记录，回调 code 1
     */
    fun processUvData(pktBytes: ByteArray?): Int {
        "紫外线数据解析, 数据块总长度=${pktBytes?.size}".logBx("processUvData")
        val uvItems = arrayListOf<UvItem>()
        if (pktBytes != null && pktBytes.size > 2) {
            // Byte 1 is the record length, read unsigned; with length 10 and a 42-byte block,
            // (42-2)/10 gives 4 records, and a trailing partial record is ignored.
            val len = pktBytes[1].toInt() and 0xFF
            // A zero length yields no records instead of dividing by zero.
            for (i in 0 until if (len > 0) (pktBytes.size - 2) / len else 0) {
                parseUvData(pktBytes.copyOfRange(2 + i * len, 2 + i * len + len))?.let { uvItems.add(it) }
            }
        }
        val uvResultBean = UvResultBean()
        // Code 1 is sent even when nothing parsed, so an empty list still counts as success.
        uvResultBean.code = 1
        uvResultBean.message = "Success"
        uvResultBean.data = uvItems
        ServiceSdkCommandV2.runMain {
            uvResultCallback?.onResult(uvResultBean)
        }
        return 1
    }
}
