/*
 * Turns a continuous-measurement packet into a list of timestamped PPI values, one 2-byte field
 * per item. If parsing fails, the list is empty and the header fields are 0.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.measure.ContinuousMeasureData
import com.obdevex.ringsdk.measure.SamplingData

/**
 * PPI连续测量数据解析（CC2B，数据类型162）
 */
object RealtimePpiDataParserUtil {
    /**
     * 单个采样点：PPI(2,毫秒)
     */
    fun parseRawPkt(bytes: ByteArray): ContinuousMeasureData {
        // Each item is 2 bytes wide, which matches the copyOfRange(0, 2) below.
        val pkt = parseCcRawPkt(bytes, 2)
        val list = ArrayList<SamplingData.PpiSamplingData>()
        pkt?.items?.forEachIndexed { i, item ->
            list.add(SamplingData.PpiSamplingData(pkt.itemTime(i), item.copyOfRange(0, 2).toIntBig()))
        }
        return ContinuousMeasureData.PpiRawData(currentMac, pkt?.datetime ?: 0L, pkt?.mTime ?: 0L, pkt?.freq ?: 0, list)
    }
}
