/*
 * Turns one continuous-measurement packet into samples. Each sample has three 4-byte optical
 * channels and three signed 2-byte acceleration axes, and takes its timestamp from the packet's
 * item time. A packet that does not parse yields an empty list, with version, mTime and freq set
 * to 0.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.measure.ContinuousMeasureData
import com.obdevex.ringsdk.measure.SamplingData

/**
 * PPG+加速度连续测量数据解析（CC2B，数据类型163）
 */
object PpgGsensorDataParserUtil {
    /**
     * 单个采样点：绿光(4) 红光(4) 红外(4) x轴(2) y轴(2) z轴(2)，加速度为有符号数
     */
    fun parseRawPkt(bytes: ByteArray): ContinuousMeasureData {
        // The item size 18 equals the 4+4+4+2+2+2 field widths split below.
        val pkt = parseCcRawPkt(bytes, 18)
        val list = ArrayList<SamplingData.PpgGsensorSamplingData>()
        pkt?.items?.forEachIndexed { i, item ->
            val parts = item.split(4, 4, 4, 2, 2, 2)
            // Only the axes are narrowed to Short, so a raw 0x8000 becomes -32768. The optical
            // values keep the full integer from toIntBig.
            list.add(
                SamplingData.PpgGsensorSamplingData(
                    pkt.itemTime(i),
                    parts[0].toIntBig(),
                    parts[1].toIntBig(),
                    parts[2].toIntBig(),
                    parts[3].toIntBig().toShort().toInt(),
                    parts[4].toIntBig().toShort().toInt(),
                    parts[5].toIntBig().toShort().toInt()
                )
            )
        }
        return ContinuousMeasureData.PpgGsensorRawData(currentMac, pkt?.datetime ?: 0L, pkt?.mTime ?: 0L, pkt?.freq ?: 0, list)
    }
}
