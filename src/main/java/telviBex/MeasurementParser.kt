/*
 * Turns measurement packets into Temperature, HeartRate, Stress and BloodOxygen records, and
 * forwards manual measurement results. Each single-value parser reads a 6-byte time field followed
 * by the value bytes. It returns null when the packet is null or short, or its time is all zero or
 * fails TimeUtil.checkDataTime. processInstantMeasurementResult strips a 4-byte header and reads a
 * one-byte sub-type. It hands the rest to the matching parser here or in BeUvDataParser /
 * BeBloodPressureDataParser, then wraps the outcome in a MeasureResult for
 * ServiceSdkCommandV2.sendMeasureDataV1. The parsers keep no state of their own; the heart-rate,
 * stress and blood-oxygen ones read currentMac.
 */
package telviBex

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.data.BloodOxygen
import com.obdevex.ringsdk.bean.data.HeartRate
import com.obdevex.ringsdk.bean.data.Stress
import com.obdevex.ringsdk.bean.data.Temperature
import com.obdevex.ringsdk.data_parser.BeBloodPressureDataParser
import com.obdevex.ringsdk.data_parser.BeUvDataParser
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.util.Filter
import com.obdevex.ringsdk.util.TimeUtil

/**
 * 测量结果数据解析器（Temperature / HeartRate / Stress / BloodOxygen / 立即测量结果）.
 */
object MeasurementParser {

    /**
     * Expects 10 bytes: 6 of time, 2 of body temperature and 2 of ambient temperature, each
     * temperature in tenths of a degree.
     */
    fun parseTemperatureData(packet: ByteArray?): Temperature? {
        logBx("解析体温测量数据.", "parseTemperatureData")
        if (packet == null || packet.size < 10) return null
        val parts = packet.split(
            intArrayOf(6, 2, 2))
        if (parts.size < 3) return null
        // An all-zero time field is dropped silently, before the time check and without its log
        // line.
        if (BeDataReceive.isAllZero(parts[0])) return null

        // The raw 6 time bytes are checked before conversion, so getTimeLong only sees accepted
        // times.
        val valid = TimeUtil.checkDataTime(parts[0])
        if (!valid) {
            logBx("测量时间无效，丢弃不处理.")
            return null
        }

        val measureTime = AizoComUtil.getTimeLong(parts[0])
        // Tenths to degrees: a raw value of 365 gives 36.5.
        val temperature = parts[1].toIntBig() * 0.1f
        // When isAllBytesEqualTo accepts the ambient field, it is treated as missing and set to
        // INVALID_ENV_TP without scaling.
        val surroundings = if (BeDataReceive.isAllBytesEqualTo(parts[2]))
            Constant.INVALID_ENV_TP
        else
            parts[2].toIntBig() * 0.1f

        // Logged before filtering, so out-of-range raw values still show up in the log.
        logBx("原始Temperature数据: measuretime=${TimeUtil.getTimeStr2(measureTime)}, temperature=$temperature, surroundings=$surroundings")

        return Temperature().apply {
            this.measureTime = measureTime
            // An out-of-range value is replaced with its invalid constant instead of rejecting the
            // record, so the measure time is kept either way.
            this.temperature = if (Filter.isAvailBodyTp(temperature)) temperature else Constant.INVALID_TP
            this.surroundings = if (Filter.isAvailEnvTp(surroundings)) surroundings else Constant.INVALID_ENV_TP
        }.also {
            logBx("检查后Temperature数据: measuretime=${TimeUtil.getTimeStr2(it.measureTime)}," +
                    " temperature=${it.temperature}, surroundings=${it.surroundings}")
        }
    }

    /**
     * Expects 7 bytes: 6 of time and one heart-rate byte.
     */
    fun parseHeartRateData(packet: ByteArray?): HeartRate? {
        logBx("解析心率测量数据.", "parseHeartRateData")
        if (packet == null || packet.size < 7) return null
        val parts = packet.split(intArrayOf(6, 1))
        if (parts.size < 2) return null
        if (BeDataReceive.isAllZero(parts[0])) return null

        val valid = TimeUtil.checkDataTime(parts[0])
        if (!valid) {
            logBx("测量时间无效，丢弃不处理.")
            return null
        }

        val measureTime = AizoComUtil.getTimeLong(parts[0])
        // No range filter is applied here; processInstantMeasurementResult checks the rate with
        // Filter.isAvailHr.
        val hr = parts[1].toIntBig()

        return HeartRate().apply {
            // The address comes from currentMac at parse time, not from the packet.
            address = currentMac
            this.measureTime = measureTime
            this.hr = hr
            // The packet carries no HRV field, so hrv is always INVALID_HRV.
            this.hrv = Constant.INVALID_HRV
        }.also {
            logBx("HeartRate数据: measuretime=${TimeUtil.getTimeStr2(it.measureTime)}, hr=${it.hr}, hrv=${it.hrv}")
        }
    }

    /**
     * Returns 1 when the sub-type is 8, 9, 11, 12, 13 or 14, even if the body fails to parse and
     * nothing is sent. Returns 0 for a short packet, for missing result data, or for any other
     * sub-type.
     */
    suspend fun processInstantMeasurementResult(packet: ByteArray?): Int {
        logBx("收到手动实时测量结果报文. bytes: ${packet?.toHex()}", "processInstantMeasurementResultPkt")
        if (packet == null || packet.size < 4) {
            logBx("主动测量结束数据包解析失败")
            return 0
        }

        // Layout is 2 header bytes, a type byte, a result byte, then size minus 4 bytes of result
        // data; a 12-byte packet leaves 8 data bytes.
        val parts = packet.split(intArrayOf(2, 1, 1, packet.size - 4))
        if (parts.size < 3) return 0

        // The header's type and result are only logged; the branch below depends on the first data
        // byte instead.
        logBx("主动测量结果：type=${parts[1].toIntBig()}, result=${parts[2].toIntBig()}")

        // The sub-type can only be read from parts[3], so a packet without it stops here.
        if (parts.size < 4) {
            logBx("主动实时测量结果报文7152未携带测量结果数据", "processInstantMeasurementResultPkt")
            return 0
        }

        logBx("主动实时测量结果报文7152携带了测量结果数据：${parts[3].toHex()}", "processInstantMeasurementResultPkt")

        // The first data byte picks the measurement kind and the rest is its body; with 8 data
        // bytes and sub-type 11, the 7-byte body is exactly the heart-rate minimum.
        val subParts = parts[3].split(intArrayOf(1, parts[3].size - 1))
        if (subParts.size < 2) return 0

        // Sub-types map to MeasureResult.type as 8 to 10, 9 to 3, 11 to 1, 12 to 2, 13 to 6 and 14
        // to 9.
        return when (subParts[0].toIntBig()) {
            8 -> {
                logBx("收到主动实时测量的紫外线数据结果")
                // UV results, like blood pressure below, are sent with result true and no range
                // check in this method.
                BeUvDataParser.parseUvData(subParts[1])?.let { uv ->
                    val result = MeasureResult().apply {
                        type = 10
                        this.result = true
                        time = uv.time
                        this.uvi = uv.uvi
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            9 -> {
                logBx("收到主动实时测量的血压数据结果")
                // Only systolic and diastolic are copied from the parsed reading, along with its
                // measure time.
                BeBloodPressureDataParser.parseBloodPressureData(subParts[1])?.let { bp ->
                    val result = MeasureResult().apply {
                        type = 3
                        this.result = true
                        time = bp.measureTime
                        this.bpSystolic = bp.systolic
                        this.bpDiastolic = bp.diastolic
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            11 -> {
                logBx("收到主动实时测量的心率数据结果")
                parseHeartRateData(subParts[1])?.let { hr ->
                    val result = if (!Filter.isAvailHr(hr.hr)) {
                        MeasureResult().apply {
                            type = 1
                            this.result = false
                            time = hr.measureTime
                        }
                    } else {
                        MeasureResult().apply {
                            type = 1
                            this.result = true
                            time = hr.measureTime
                            heartrate = hr.hr
                        }
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            12 -> {
                logBx("收到主动实时测量的血氧数据结果")
                parseBloodOxygenData(subParts[1])?.let { bo ->
                    val result = if (!Filter.isAvailBo(bo.bo)) {
                        MeasureResult().apply {
                            type = 2
                            this.result = false
                            time = bo.measureTime
                        }
                    } else {
                        MeasureResult().apply {
                            type = 2
                            this.result = true
                            time = bo.measureTime
                            bloodoxygen = bo.bo
                        }
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            13 -> {
                logBx("收到主动实时测量的体温数据结果")
                parseTemperatureData(subParts[1])?.let { tp ->
                    val result = if (!Filter.isAvailBodyTp(tp.temperature)) {
                        MeasureResult().apply {
                            type = 6
                            this.result = false
                            time = tp.measureTime
                        }
                    } else {
                        MeasureResult().apply {
                            type = 6
                            this.result = true
                            time = tp.measureTime
                            bodytemp = tp.temperature
                            envtemp = tp.surroundings
                        }
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            14 -> {
                logBx("收到主动实时测量的压力数据结果")
                parseStressData(subParts[1])?.let { stress ->
                    val result = if (!Filter.isAvailStress(stress.stress)) {
                        MeasureResult().apply {
                            type = 9
                            this.result = false
                            time = stress.measureTime
                        }
                    } else {
                        MeasureResult().apply {
                            type = 9
                            this.result = true
                            time = stress.measureTime
                            this.stress = stress.stress
                        }
                    }
                    ServiceSdkCommandV2.sendMeasureDataV1(result)
                }
                1
            }
            else -> {
                logBx("收到未定义的测量数据类型")
                0
            }
        }
    }

    /**
     * Uses the same 6-plus-1 layout as parseHeartRateData, reading the single byte as the stress
     * value without a range filter.
     */
    fun parseStressData(packet: ByteArray?): Stress? {
        logBx("解析压力测量数据.", "parseStressData")
        if (packet == null || packet.size < 7) return null
        val parts = packet.split(intArrayOf(6, 1))
        if (parts.size < 2) return null
        if (BeDataReceive.isAllZero(parts[0])) return null

        val valid = TimeUtil.checkDataTime(parts[0])
        if (!valid) {
            logBx("测量时间无效，丢弃不处理.")
            return null
        }

        val measureTime = AizoComUtil.getTimeLong(parts[0])
        val stress = parts[1].toIntBig()

        return Stress().apply {
            address = currentMac
            this.measureTime = measureTime
            this.stress = stress
        }.also {
            logBx("Stress数据: measuretime=${TimeUtil.getTimeStr2(it.measureTime)}, stress=${it.stress}")
        }
    }

    /**
     * Uses the same 6-plus-1 layout; the value byte becomes bo unfiltered, leaving the range check
     * to callers such as processInstantMeasurementResult.
     */
    fun parseBloodOxygenData(packet: ByteArray?): BloodOxygen? {
        logBx("解析血氧测量数据.", "parseBloodOxygenData")
        if (packet == null || packet.size < 7) return null
        val parts = packet.split(intArrayOf(6, 1))
        if (parts.size < 2) return null
        if (BeDataReceive.isAllZero(parts[0])) return null

        val valid = TimeUtil.checkDataTime(parts[0])
        if (!valid) {
            logBx("测量时间无效，丢弃不处理.")
            return null
        }

        val measureTime = AizoComUtil.getTimeLong(parts[0])
        val bo = parts[1].toIntBig()

        return BloodOxygen().apply {
            address = currentMac
            this.measureTime = measureTime
            this.bo = bo
        }.also {
            logBx("BloodOxygen数据: measuretime=${TimeUtil.getTimeStr2(it.measureTime)}, bo=${it.bo}")
        }
    }
}
