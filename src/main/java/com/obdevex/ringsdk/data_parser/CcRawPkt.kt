/*
 * Reads the fixed packet header and slices the sample area after byte 24 into equal items, spacing
 * sample times evenly by frequency.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toLongBig

/**
 * CC2B 实时数据报文：报文头(2) 时间戳(8,毫秒) 数据类型(1) ack(1) 采样频率(1) 单个数据长度(1) 采样点个数(1)
 * 包序号(4) 时间偏移(4,毫秒) 本秒内包个数(1)，从第24字节起为采样数据
 */
internal class CcRawPkt(val datetime: Long, val freq: Int, val mTime: Long, val items: List<ByteArray>) {
    /** 第 i 个采样点的时间 */
    fun itemTime(i: Int): Long = if (freq > 0) mTime + i * 1000L / freq else mTime
}

/**
 * 解析报文头并按单个数据长度切出采样点；单个数据长度小于 [minItemLen] 时不取采样点
 */
internal fun parseCcRawPkt(bytes: ByteArray, minItemLen: Int): CcRawPkt? {
    // 24 is the header length; shorter input returns null.
    if (bytes.size < 24) return null
    val head = bytes.split(2, 8, 1, 1, 1, 1, 1, 4, 4, 1)
    if (head.size < 10) return null
    val datetime = head[1].toLongBig()
    val itemLen = head[5].toIntBig()
    val items = mutableListOf<ByteArray>()
    if (itemLen >= minItemLen) {
        for (i in 0 until head[6].toIntBig()) {
            val start = 24 + i * itemLen
            // Stops if the declared count runs past the end, so a truncated packet yields fewer
            // items.
            if (start + itemLen > bytes.size) break
            items.add(bytes.copyOfRange(start, start + itemLen))
        }
    }
    // mTime is datetime plus the offset; at freq 25, item 3 is mTime + 120 ms, and freq 0 puts
    // every item at mTime.
    return CcRawPkt(datetime, head[4].toIntBig(), datetime + head[8].toIntBig(), items)
}
