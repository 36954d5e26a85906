/*
 * Sealed result of continuous-measurement parsing, with one variant per sample kind, so consumers
 * can use an exhaustive when. Each parser builds its own variant. When a packet does not parse,
 * the parsers put 0 into version, mTime and freq and pass an empty sample list.
 */
package com.obdevex.ringsdk.measure

/**
 * 连续测量数据（CC2B 报文解析结果）
 *
 * [mac] 设备地址, [version] 本次测量的开始时间戳, [mTime] 本包数据的起始时间戳, [freq] 采样频率
 */
sealed class ContinuousMeasureData {
    abstract val mac: String
    /**
     * The parsers fill this from the packet's datetime.
     */
    abstract val version: Long
    abstract val mTime: Long
    abstract val freq: Int

    //hr+temp+gsensor
    data class LovingRawData(
        override val mac: String,
        override val version: Long,
        override val mTime: Long,
        override val freq: Int,
        val samplingDataList: List<SamplingData.LovingSamplingData>
    ) : ContinuousMeasureData()

    //PPI
    data class PpiRawData(
        override val mac: String,
        override val version: Long,
        override val mTime: Long,
        override val freq: Int,
        val samplingDataList: List<SamplingData.PpiSamplingData>
    ) : ContinuousMeasureData()

    //PPG+gsensor
    data class PpgGsensorRawData(
        override val mac: String,
        override val version: Long,
        override val mTime: Long,
        override val freq: Int,
        val samplingDataList: List<SamplingData.PpgGsensorSamplingData>
    ) : ContinuousMeasureData()
}
