/*
 * Turns one continuous-measurement packet into heart-rate, temperature and three-axis acceleration
 * samples, each stamped by the packet's own item time. If the packet does not parse, it returns an
 * empty list with version, mTime and freq all set to 0.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.measure.ContinuousMeasureData
import com.obdevex.ringsdk.measure.SamplingData

/**
 * 心率+体温+加速度连续测量数据解析（CC2B，数据类型161）
 */
object LovingDataParserUtil {
    /**
     * 单个采样点：心率(1) 体温(2,0.1℃) x轴(2) y轴(2) z轴(2)，加速度为有符号数
     */
    fun parseRawPkt(bytes: ByteArray): ContinuousMeasureData {
        // The item size 9 is the sum of the field widths split below (1+2+2+2+2).
        val pkt = parseCcRawPkt(bytes, 9)
        val list = ArrayList<SamplingData.LovingSamplingData>()
        pkt?.items?.forEachIndexed { i, item ->
            val parts = item.split(1, 2, 2, 2, 2)
            // Temperature arrives in tenths of a degree, so a raw 365 becomes 36.5f. Each axis
            // goes through toShort() to sign-extend 16 bits, so a raw 0xFFFE gives -2.
            list.add(
                SamplingData.LovingSamplingData(
                    pkt.itemTime(i),
                    parts[0].toIntBig(),
                    parts[1].toIntBig() * 0.1f,
                    parts[2].toIntBig().toShort().toInt(),
                    parts[3].toIntBig().toShort().toInt(),
                    parts[4].toIntBig().toShort().toInt()
                )
            )
        }
        // The packet's datetime fills the version field.
        return ContinuousMeasureData.LovingRawData(currentMac, pkt?.datetime ?: 0L, pkt?.mTime ?: 0L, pkt?.freq ?: 0, list)
    }
}
