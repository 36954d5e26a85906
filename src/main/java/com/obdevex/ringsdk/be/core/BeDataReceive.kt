/*
 * Decodes notification packets from a BLE ring and routes each one, by its two-byte command code,
 * to a parser, an SDK callback or a reply packet. cmdCommand starts cmdCommandRel inside
 * scope(Dispatchers.IO). cmdCommandRel takes the command from defCmd, or from the hex of the
 * packet's first two bytes, and picks a when branch. Most branches split the packet into
 * fixed-width fields, build a bean or MeasureResult, hand it to ServiceSdkCommandV2 on the main
 * thread through runMain(...).await(), and then reply through BtHelper. Private helpers decode
 * packed timestamps, 16-byte CC62 health records, 8-byte smart-touch events and device-about
 * subtypes.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntBigEndian
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.EcgManager
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.BodyFat
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.bean.SmartTouchEventModel
import com.obdevex.ringsdk.bloodglu.BleBloodGluDataUtil
import com.obdevex.ringsdk.data_parser.BeUvDataParser
import com.obdevex.ringsdk.ext.allNullOrZero
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ext.scope
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.score.SportAlgorithm
import com.obdevex.ringsdk.sos.DeviceSos
import com.obdevex.ringsdk.sport.BeSportDataUtil
import com.obdevex.ringsdk.sport.SportHelp
import com.obdevex.ringsdk.util.Filter
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.aizo.ble.util.Ktx.runIo
import com.obdevex.aizo.ble.util.Ktx.runMain

import java.util.Calendar

import kotlinx.coroutines.Dispatchers

import telviBex.MeasurementParser
import telviBex.BodyCompositionCommand
import telviBex.CcDataReceiver

object BeDataReceive {
    /**
     * 时间戳解析
     */
    fun parseTimestamp(bytes: ByteArray): Long {
        // The timestamp is read as a bit string and cut into fields: 6 bits of year offset from
        // 2000, 4 bits of 1-based month, 5 bits of day, 5 bits of hour, 6 bits of minute, and
        // whatever bits remain as seconds. The string needs at least 26 characters, or substring
        // throws.
        val binaryString = bytes.bytesToBinary()
        // The fields are set on a Calendar in the default time zone, so the returned millis depend
        // on that zone. A month field of 0 becomes Calendar month 0 through coerceAtLeast instead
        // of -1.
        val calendar = Calendar.getInstance().apply {
            this.set(Calendar.YEAR, binaryString.substring(0, 6).binaryToBytes().toIntBig() + 2000)
            set(
                Calendar.MONTH, (binaryString.substring(6, 10).binaryToBytes()
                    .toIntBig() - 1).coerceAtLeast(0)
            )
            set(Calendar.DAY_OF_MONTH, binaryString.substring(10, 15).binaryToBytes().toIntBig())
            set(Calendar.HOUR_OF_DAY, binaryString.substring(15, 20).binaryToBytes().toIntBig())
            set(Calendar.MINUTE, binaryString.substring(20, 26).binaryToBytes().toIntBig())
            set(Calendar.SECOND, binaryString.substring(26).binaryToBytes().toIntBig())
            set(Calendar.MILLISECOND, 0)
        }
        // Milliseconds are zeroed above, so two packets with the same fields give the same value.
        return calendar.timeInMillis
    }

    /**
     * 解析智能触控事件，返回应答结果（1 成功，2 数据无效）
     */
    private fun parseSmartTouchEvents(bytes: ByteArray): Int {
        // The first two bytes are the header and the rest is the event payload. With fewer than
        // two pieces there is no payload, so the result is 2 (invalid).
        val dataArray = bytes.split(2, bytes.size - 2)
        if (dataArray.size < 2) {
            return 2
        }
        val timeStampCheckSize = 8 // 每个事件占8个字节
        val smartTouchEventModels = mutableListOf<SmartTouchEventModel>()
        // Integer division drops a trailing partial event. For example, 20 payload bytes give 2
        // events and the last 4 bytes are ignored.
        val eventCount = dataArray[1].size / timeStampCheckSize
        for (i in 0..<eventCount) {
            val timeStampCheckBytes =
                ByteArray(timeStampCheckSize).apply {
                    dataArray[1].copyInto(
                        this,
                        0,
                        i * timeStampCheckSize,
                        i * timeStampCheckSize + timeStampCheckSize
                    )
                }
            // Each 8-byte event is a 6-byte time followed by a 2-byte big-endian value.
            val timeStampCheckBytesArray = timeStampCheckBytes.split(6, 2)
            val currSecond = AizoComUtil.getTimeLong(timeStampCheckBytesArray[0])
            val middleResult = timeStampCheckBytesArray[1].toIntBig()
            smartTouchEventModels.add(SmartTouchEventModel(currSecond, middleResult))
        }
        logBx("smartTouchEventModels =: $smartTouchEventModels")
        // Callbacks fire only when at least one event was decoded. Even so, 1 is returned when the
        // payload held no whole event.
        if (smartTouchEventModels.isNotEmpty()) {
            Constant.smartTouchEventCallbacks.forEach {
                it.onSmartTouchEvent(smartTouchEventModels)
            }
        }
        return 1
    }


    /**
     * Returns at once. Decoding and any replies happen later inside scope(Dispatchers.IO), so the
     * caller never waits for or sees a failure from cmdCommandRel.
     */
    fun cmdCommand(defCmd: String, bytes: ByteArray) {
        scope(Dispatchers.IO) {
            cmdCommandRel(defCmd, bytes)
        }
    }

    /**
     * Most branches that forward results suspend on runMain(...).await() or runIo(...).await().
     * Later steps in the same branch, such as the reply packet, run only after that call finishes.
     */
    private suspend fun cmdCommandRel(defCmd: String, bytes: ByteArray) {
        // With a blank defCmd the code comes from the packet itself. The split must yield exactly
        // one piece, and its hex string (toHex(false)) has to match the uppercase literals below,
        // such as "CC62".
        val commond: String = if (defCmd.isBlank()) {
            val split = bytes.split(intArrayOf(2))
            if (split.size != 1) {
                return
            }
            split[0].toHex(false)
        } else {
            defCmd
        }
        if (commond.isBlank()) {
            return
        }
        when (commond) {
            "8148" -> {
            }

            "" -> {
                val split = bytes.split(2, bytes.size - 2)
                if (split.size < 2) {
                    return
                }
                BtHelper.requestHex(byteArrayOf())
            }

            "CC62" -> {
                // CC62 carries daily health records after a 2-byte header. When the payload is
                // missing, CC63 is still sent so the device is not left waiting.
                val dataArray = bytes.split(2, bytes.size - 2)
                if (dataArray.size < 2) {
                    BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x63))
                    return
                }
                val data2 = dataArray[1]
                if (!isLengthMultiple(data2, 16)) {
                    BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x63))
                }
                // Only whole 16-byte records are parsed. For example, a 40-byte payload gives 2
                // records and the last 8 bytes are ignored.
                val cc62Count = data2.size / 16
                var validDataCount = 0
                val outputList = mutableListOf<HealthDataBean>()
                for (i in 0..<cc62Count) {
                    val sourceArray = ByteArray(16).apply {
                        data2.copyInto(this, 0, i * 16, i * 16 + 16)
                    }
                    // parseHealthData returns null for blank, malformed or out-of-range-time
                    // records. Only non-null records count toward validDataCount.
                    val output = parseHealthData(sourceArray)
                    if (output != null) {
                        outputList.add(output)
                        validDataCount += 1
                    }
                }
                // The list is delivered even when it is empty, and the CC63 reply is sent only
                // after the main-thread delivery completes.
                runMain {
                    ServiceSdkCommandV2.sendHealthData(outputList)
                }.await()
                BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x63))
                // 如果一包数据CC62个数大于等于两组，就尝试激活
                if (validDataCount < 2) {
                    return
                }
                if (DeviceManager.watchAbout == null) {
                    logBx("开始上报服务器失败,设备信息为空!请绑定设备获取! 取消上报。")
                    return
                }
                if (LocalSave.deviceActivate.device_activate_state.toInt() != 0) {
                    logBx("本地保存设备激活状态以及激活事件已经被设置，不做任何处理。")
                    return
                }
                logBx("日常健康数据CC62: 有两个以上的心率数据且设备未激活，则设置设备激活并上报服务器")
                runIo {
                    DeviceManager.reportDeviceActivate()
                }.await()
            }

            "CC64" -> {
                // ref stays 0 when the packet is too short to hold the 6-byte time. In that case
                // sendHealthDataEnd receives 0 instead of a day.
                val ref = LongArray(1)
                bytes.split(2, 6).apply {
                    if (size >= 2) {
                        // The 6-byte time is normalised by cleanDay before being reported as the
                        // end day.
                        ref[0] = AizoComUtil.getTimeLong(get(1)).cleanDay()
                    }
                }
                runMain {
                    ServiceSdkCommandV2.sendHealthDataEnd(ref[0])
                }.await()
                BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x65))
            }

            "8241" -> {
                if (bytes.size < 3) {
                    return
                }
                // The third byte is the SOS state, so at least 3 bytes are needed.
                ServiceSdkCommandV2.sendSosState(DeviceSos().copy(bytes[2]))
                logIx(bytes[2].toInt(), "")
            }

            "7901" -> {
                // 收到电池状态
                DeviceManager.receiveDeviceBatteryStatusNotifyPkt(bytes)
            }

            "" -> {
                val data1 = bytes.split(2, bytes.size - 2)
                if (data1.size < 2) {
                    return
                }
            }

            "7152" -> {
                MeasurementParser.processInstantMeasurementResult(bytes)
            }

            "AC22" -> {
                BeFileTransferWithRfbpUtil.receiveFileDataPkt(bytes)
            }

            "AC24" -> {
                BeFileTransferWithRfbpUtil.receiveFileDataEndPkt(bytes)
            }

            "" -> {
                BtHelper.requestHex(byteArrayOf())
            }

            "" -> {
                val data1 = bytes.split(2, bytes.size - 2)
                if (data1.size < 2) {
                    return
                } else {
                    logIx(data1[1].toIntBig().toString(), "")
                }
            }

            "AA01" -> {
                // AA01 is answered with AA02 through requestVoid instead of requestHex.
                BtHelper.requestVoid(byteArrayOf(0xAA.toByte(), 0x02))
            }

            "7878" -> {
                deviceAbout(bytes)
            }

            "CC76" -> {
                // CC77 is acknowledged before parsing, so the device gets its reply even when no
                // sleep records follow.
                BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x77))
                val slTwo = BeSleepDataTwoUtil.parseSleepDetailFinishPkt(bytes)
                // A zero result means no usable sleep day was found, so no sleep data is sent.
                if (slTwo == 0L) {
                    return
                }
                BeSleepDataTwoUtil.getSleepRecords(slTwo).let {
                    runMain {
                        ServiceSdkCommandV2.sendSleepData(it, slTwo)
                    }.await()
                }
            }

            "CC78" -> {
                val day = BeSleepDataTwoUtil.parseSleepDate(bytes)
                // After acknowledging with CC79, the handler asks for the next sleep details by
                // sending CC71 followed by the time bytes of the day that was parsed.
                BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x79))
                BtHelper.requestHex(
                    ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x71), AizoComUtil.getTimeByte(day))
                )
            }

            "CC74" -> {
                val day = BeSleepDataTwoUtil.parseNapPacket(bytes)
                // The CC75 reply carries 0 when parseNapPacket returned 0 and 1 for any other
                // value.
                if (day == 0) {
                    BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x75, 0x00))
                } else {
                    BtHelper.requestHex(byteArrayOf(0xCC.toByte(), 0x75, 0x01))
                }
            }

            "CC72" -> {
                val date = BeSleepDataTwoUtil.parseSleepDetailPacket(bytes)
                // toByte keeps only the low 8 bits of the parsed value, so a value of 300 is sent
                // as 44.
                BtHelper.requestHex(
                    byteArrayOf(0xCC.toByte(), 0x73, date.toByte())
                )
            }

            "" -> {
                val foundExitSession = bytes.split()
                if (foundExitSession.size < 3) {
                    return
                }
            }

            "7979" -> {
                val data1 = bytes.split()
                if (data1.size < 5) {
                    return
                }
                val currentTimestamp = AizoComUtil.getTimeLong(data1[1])
                val seq = data1[0].toIntBig()
            }

            "7171" -> {
                // Layout is a 2-byte header, a 6-byte time and a 1-byte heart rate.
                val data1 = bytes.split(2, 6, 1)
                if (data1.size < 3) {
                    return
                }
                val heartRate = data1[2].toIntBig()
                val timestamp = AizoComUtil.getTimeLong(data1[1])
                logIx("SDK收到实时心率:$heartRate" + TimeUtil.getTimeStr2(timestamp))
                // A reading that Filter rejects is still reported, as result = false with only
                // type and time, so the listener learns that the measurement ended.
                ServiceSdkCommandV2.sendMeasureDataV1(
                    if (!Filter.isAvailHr(heartRate)) {
                        MeasureResult().apply {
                            type = 1
                            result = false
                            time = timestamp
                        }
                    } else {
                        MeasureResult().apply {
                            type = 1
                            result = true
                            time = timestamp
                            heartrate = heartRate
                        }
                    }
                )
            }

            "7172" -> {
                val data1 = bytes.split(2, 6, 1)
                if (data1.size < 3) {
                    return
                }
                // Same layout as the heart-rate packet, but the single byte is a stress value
                // reported with type 9.
                val stress = data1[2].toIntBig()
                val timestamp = AizoComUtil.getTimeLong(data1[1])
                logIx("$stress" + TimeUtil.getTimeStr2(timestamp))
                ServiceSdkCommandV2.sendMeasureDataV1(
                    if (!Filter.isAvailStress(stress)) {
                        MeasureResult().apply {
                            type = 9
                            result = false
                            time = timestamp
                        }
                    } else {
                        MeasureResult().apply {
                            type = 9
                            result = true
                            time = timestamp
                            this.stress = stress
                        }
                    }
                )
            }

            "7175" -> {
                // Layout is a 2-byte header, a 6-byte time, 2 bytes of body temperature and 2
                // bytes of environment temperature, both in tenths of a degree.
                val data1 = bytes.split(2, 6, 2, 2)
                if (data1.size < 4) {
                    return
                }
                // For example, body bytes 0x016D = 365 give 36.5.
                val bodyTemp = data1[2].toIntBig() * 0.1f
                // An environment field whose bytes are all 0xFF is treated as absent and mapped to
                // INVALID_ENV_TP.
                val envTemp = if (isAllBytesEqualTo(data1[3]))
                    Constant.INVALID_ENV_TP
                else
                    data1[3].toIntBigEndian() * 0.1f
                val timestamp = AizoComUtil.getTimeLong(data1[1])
                logIx("SDK收到的体温：$bodyTemp$envTemp" + TimeUtil.getTimeStr2(timestamp))
                ServiceSdkCommandV2.sendMeasureDataV1(
                    if (!Filter.isAvailBodyTp(bodyTemp)) {
                        MeasureResult().apply {
                            type = 6
                            result = false
                            time = timestamp
                        }
                    } else {
                        MeasureResult().apply {
                            type = 6
                            result = true
                            time = timestamp
                            bodytemp = bodyTemp
                            // The environment temperature is checked again here. It is attached
                            // only when the body temperature passed, because a failed result
                            // carries no temperatures at all.
                            envtemp = if (Filter.isAvailEnvTp(envTemp)) envTemp else Constant.INVALID_ENV_TP
                        }
                    }
                )
            }

            "7176" -> {
                // A null from the UV parser becomes a failed type-10 result with time 0, since
                // there is no timestamp to report.
                val uvData = BeUvDataParser.processRealtimeUvDataPkt(bytes)
                ServiceSdkCommandV2.sendMeasureDataV1(
                    if (uvData == null) {
                        MeasureResult().apply {
                            type = 10
                            result = false
                            time = 0L
                        }
                    } else {
                        MeasureResult().apply {
                            type = 10
                            result = true
                            time = uvData.time
                            uvi = uvData.uvi
                        }
                    }
                )
            }

            "7272" -> {
                // Same 2/6/1 layout as heart rate. The byte is blood oxygen, reported with type 2.
                val data1 = bytes.split(2, 6, 1)
                if (data1.size < 3) {
                    return
                }
                val bloodOxygen = data1[2].toIntBig()
                val timestamp = AizoComUtil.getTimeLong(data1[1])
                logIx("SDK收到实时血氧:$bloodOxygen" + TimeUtil.getTimeStr2(timestamp))
                ServiceSdkCommandV2.sendMeasureDataV1(
                    if (!Filter.isAvailBo(bloodOxygen)) {
                        MeasureResult().apply {
                            type = 2
                            result = false
                            time = timestamp
                        }
                    } else {
                        MeasureResult().apply {
                            type = 2
                            result = true
                            time = timestamp
                            bloodoxygen = bloodOxygen
                        }
                    }
                )
            }

            "AA06" -> {
                BeTransparentTransferUtil.onPacketReceived(bytes)
            }

            "8161" -> {
                // The parse result (1 valid, 2 invalid) becomes the third byte of the 8162 reply.
                val date = parseSmartTouchEvents(bytes)
                val crcArray = byteArrayOf(0x81.toByte(), 0x62, date.toByte())
                BtHelper.requestHex(crcArray)
            }

            "3702" -> {
                val data1 = bytes.split(2, bytes.size - 2)
                if (data1.size < 2) {
                    return
                }
                // Body composition records are 34 bytes: a 6-byte time and fourteen 2-byte fields.
                // When no full record is present, sendAck(2) is issued and the loop body does not
                // run.
                val bodyCount = data1[1].size / 34
                if (bodyCount < 1)
                    BodyCompositionCommand.sendAck(2)
                for (i in 0..<bodyCount) {
                    val sourceArray = ByteArray(34).apply {
                        data1[1].copyInto(this, 0, i * 34, i * 34 + 34)
                    }
                    // Each 2-byte field is a tenth-unit value. For example, 0x00FA = 250 becomes
                    // 25.0.
                    val data2 = sourceArray.split(6, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2)
                    val bft = BodyFat()
                    val timestamp = AizoComUtil.getTimeLong(data2[0])
                    bft.address = getCurrentMac()
                    bft.dateTime = timestamp.cleanDay()

                    bft.measureTime = timestamp
                    bft.bodyfat = data2[1].toIntBig() * 0.1f
                    bft.fatFreeMass = data2[2].toIntBig() * 0.1f
                    bft.bmi = data2[3].toIntBig() * 0.1f
                    bft.bodyfatRate = data2[4].toIntBig() * 0.1f
                    bft.slm = data2[5].toIntBig() * 0.1f
                    bft.smm = data2[6].toIntBig() * 0.1f
                    bft.moisture = data2[7].toIntBig() * 0.1f
                    bft.moistureRatio = data2[8].toIntBig() * 0.1f
                    bft.protein = data2[9].toIntBig() * 0.1f
                    bft.proteinPercent = data2[10].toIntBig() * 0.1f
                    bft.bmc = data2[11].toIntBig() * 0.1f
                    if (data2.size > 12) {
                        bft.bmcPercent = data2[12].toIntBig() * 0.1f
                    }
                    if (data2.size > 13) {
                        bft.standardWeight = data2[13].toIntBig() * 0.1f
                    }
                    if (data2.size > 14) {
                        bft.bmr = data2[14].toIntBig() * 0.1f
                    }
                    // Gender, age, height and weight come from the profile held in BodyfatHelper,
                    // with 0 used when it is unset.
                    bft.gender = BodyfatHelper.gender ?: 0
                    bft.age = BodyfatHelper.age ?: 0
                    bft.height = BodyfatHelper.height ?: 0
                    bft.weight = BodyfatHelper.weight ?: 0f
                    logIx(bft, "ble.bodyfatData")
                    // Any record with a non-positive fat rate triggers sendBodyFatDataInvalid,
                    // whatever its position. A record with a positive rate is delivered only when
                    // it is the last one.
                    if (bft.bodyfatRate > 0f) {
                        // 只处理最后一条体脂数据
                        if (i == bodyCount - 1) {
                            // These early returns leave the branch before sendAck(1), so a last
                            // record with a bad time or an out-of-range rate gets no success
                            // acknowledgement.
                            if (!TimeUtil.checkDataTime(bft.measureTime)) {
                                logBx("体脂数据时间不合理")
                                return
                            }
                            if (!Filter.isAvailBodyFatRate(bft.bodyfatRate) || bft.bodyfatRate <= 0f) {
                                logBx("体脂数据不合理")
                                return
                            }
                            runMain {
                                ServiceSdkCommandV2.sendBodyFatData(bft)
                            }.await()
                        }
                    } else {
                        runMain {
                            ServiceSdkCommandV2.sendBodyFatDataInvalid()
                        }.await()
                    }
                }
                BodyCompositionCommand.sendAck(1)
            }

            "AA11" -> {
                // The state parsed from the notification is passed straight into its
                // acknowledgement.
                DeviceManager.sendDeviceWorkingStateNotifyAck(
                    DeviceManager.receiveDeviceWorkingStateNotify(
                        bytes
                    )
                )
            }

            "9641" -> {
                // Sport sync is a chain: a positive id from the summary packet triggers the
                // request for detail data, and 0 or a negative id ends the chain.
                val nextId = BeSportDataUtil.processSportTotalData(bytes)
                if (nextId > 0L) {
                    SportHelp.sendGetSportDetailData(nextId)
                }
            }


            "9643" -> {
                // A positive id from the end packet is echoed back as the end acknowledgement.
                val nextId = BeSportDataUtil.receiveSportDataEnd(bytes)
                if (nextId > 0L) {
                    SportHelp.sendSportDataEndAck(nextId)
                }
            }

            "3722" -> {
                BleBloodGluDataUtil.parseData(bytes)
            }

            "3724" -> {
                BleBloodGluDataUtil.sendEndAck(bytes)
            }

            "3712" -> {
                val status = EcgManager.process(bytes)
                // ECG chunks are acknowledged in batches. A status of 10 sends an ack, while 7 or
                // 0 only logs.
                if (status > 0 && status % 5 == 0) {
                    EcgManager.sendAck(status)
                    logBx("" + status)
                } else {
                    logBx("" + status)
                }
            }

            "3714" -> {
                logIx("")
                // The end acknowledgement goes out before receiveEcgDataEnd processes the packet.
                EcgManager.sendEcgDataEndAck()
                EcgManager.receiveEcgDataEnd(bytes)
            }

            "7373" -> {
                // Layout is a 2-byte header, a 6-byte time, then 4-byte step, distance and calorie
                // counts.
                val dataSplit = bytes.split(2, 6, 4, 4, 4)
                if (dataSplit.size < 5) {
                    return
                }
                // A time field of all 0xFF bytes marks an empty step record, so nothing is sent.
                if (isAllBytesEqualTo(dataSplit[1])) {
                    return
                }
                val time = AizoComUtil.getTimeLong(dataSplit[1])
                val step = dataSplit[2].toIntBig()
                // Distance is in tenths. For example, 1234 becomes 123.4.
                val distance = dataSplit[3].toIntBig().div(10f)
                val calory = dataSplit[4].toIntBig()
                logBx(
                    "收到步数数据：时间:${TimeUtil.getTimeStr2(time)}${step}${distance}${calory}"
                )

                runMain {
                    ServiceSdkCommandV2.sendStepData(step, distance, calory)
                }.await()
            }

            "9642" -> {
                val nextId = BeSportDataUtil.processSportDetailData(bytes)
                if (nextId > 0L) {
                    SportHelp.sendSportDetailDataAck(nextId)
                }
            }

            "9699" -> {
                handleSportHeartRate(bytes)
            }

            "CC22" -> {
                BeRawDataUtil.receiveRawDataPkt(bytes)
            }

            "CC24" -> {
                BeRawDataUtil.receiveRawDataEndPkt(bytes)
            }

            "CC2B" -> {
                CcDataReceiver.handlePacket(bytes)
            }

            else -> {}
        }
    }

    /**
     * 设备About数据处理
     */
    private suspend fun deviceAbout(data: ByteArray) {
        // The byte after the 2-byte header selects the subtype. Values 1 to 4 are handed to
        // DeviceManager on the IO dispatcher and awaited, and any other value is ignored.
        val dataArray = data.split(2, 1)
        if (dataArray.size < 2) {
            return
        }
        when (dataArray[1].toIntBig()) {
            0x01 -> {
                logIx("")
                Ktx.runIo {
                    DeviceManager.receiveDeviceInfoPkt(data)
                }.await()
            }

            0x02 -> {
                logIx("")
                Ktx.runIo {
                    DeviceManager.receiveDeviceSettingPkt(data)
                }.await()
            }

            0x03 -> {
                logIx("")
                Ktx.runIo {
                    DeviceManager.receiveDeviceStatePkt(data)
                }.await()
            }

            0x04 -> {
                logIx("0x04: 设备功能配置清单")
                Ktx.runIo {
                    DeviceManager.receiveDeviceFunctionListPkt(data)
                }.await()
            }

            else -> return
        }
    }

    /**
     * 健康数据解析（CC62）
     */
    private fun parseHealthData(data: ByteArray): HealthDataBean? {
        // Blank slots in a CC62 payload are skipped without counting as valid records.
        if (data.allNullOrZero()) {
            return null
        }

        // Record layout is a 4-byte time, four single bytes (heart rate, systolic, diastolic,
        // stress) and an 8-byte packed bit field.
        val dataArray = data.split(4, 1, 1, 1, 1, 8)
        if (dataArray.size < 6) {
            return null
        }
        val heartRate = dataArray[1].toIntBig()
        val heartRateSys = dataArray[2].toIntBig()
        val heartRateDia = dataArray[3].toIntBig()
        val stress = dataArray[4].toIntBig()
        // 最后一段按二进制位解析步数、温度等
        val dataArray5 = dataArray.last().bytesToBinary()
        val calendar = TimeUtil.byteToTime(dataArray[0])
        val BeSportData = dataArray5.substring(23 until 41).binaryToBytes().toIntBig().toLong()
        // Distance and calorie are derived from the step count and not read from the packet.
        // Calorie is scaled by 10 and truncated, so 12.34 becomes 123.
        val BeSportDistance = SportAlgorithm.Step2Distance(BeSportData.toInt()).toInt()
        val BeSportCalory = (SportAlgorithm.Step2Calorie(BeSportData.toInt()) * 10).toInt()
        // Temperatures are in tenths, so 365 becomes 36.5. Values outside the Filter range are
        // swapped for the INVALID constants below instead of dropping the record.
        var environmentTemp =
            dataArray5.substring(41 until 52).binaryToBytes().toIntBig()
                .div(10f)// 环境温度
        var skinTemp =
            dataArray5.substring(52 until 63).binaryToBytes().toIntBig()
                .div(10f)// 表皮温度
        val bloodOxygen =
            dataArray5.substring(63 until dataArray5.length).binaryToBytes().toIntBig()

        if (!Filter.isAvailBodyTp(skinTemp)) {
            skinTemp = Constant.INVALID_TP
        }
        if (!Filter.isAvailEnvTp(environmentTemp))
            environmentTemp = Constant.INVALID_ENV_TP

        // A record whose time fails checkDataTime is logged and returns null, so CC62 does not
        // count it toward activation.
        if (TimeUtil.checkDataTime(calendar.timeInMillis)) {
            return HealthDataBean().copy(
                device = getCurrentMac(),
                date = calendar.timeInMillis.cleanDay(),
                time = calendar.timeInMillis,
                hr = (heartRate),
                bpSystolic = (heartRateSys),
                bpDiastolic = (heartRateDia),
                temp = skinTemp,
                envtp = environmentTemp,
                step = BeSportData.toInt(),
                distance = BeSportDistance,
                calorie = BeSportCalory,
                stress = stress,
                bo = (bloodOxygen),
            )
        }
        logBx("${calendar}.timeInMillis, hr=${heartRate}" +
                "${heartRateSys}${heartRateDia}" +
                ", temp=${skinTemp}, stress=${stress}" +
                ", step=${BeSportData}, distance:${BeSportDistance}, calories=${BeSportCalory}${bloodOxygen}")
        return null
    }

    /**
     * 长度是否为给定长度的整数倍
     */
    private fun isLengthMultiple(bytes: ByteArray?, itemLeight: Int): Boolean {
        // A null array counts as not a multiple. An empty array passes, since 0 % n is 0, and an
        // itemLeight of 0 would throw ArithmeticException.
        if (bytes == null) {
            return false
        }
        return bytes.size % itemLeight == 0
    }

    /**
     * 是否所有字节都是给定的值（默认为-1）
     */
    fun isAllBytesEqualTo(bytes: ByteArray, nullByte: Byte = -1): Boolean {
        // 空数组视为全部相等
        if (bytes.isEmpty()) return true
        // The default -1 is the byte 0xFF, which several packets use to mark an absent field.
        return bytes.all { it == nullByte }
    }


    private fun handleSportHeartRate(data: ByteArray) {
        logIx("收到运动心率")

        // The 5699 acknowledgement is sent first, whatever the packet contains.
        BtHelper.requestHex(byteArrayOf(0x56, 0x99.toByte()))
        val data1 = data.split(2, data.size - 2)
        if (data1.size > 1) {
            val detail = data1[1]
            // The detail payload is split into a 6-byte time and the remainder.
            val detailArray = detail.split(6, detail.size - 6)
            AizoComUtil.getTimeLong(detailArray[0])
        }
    }

    fun isAllZero(bytes: ByteArray): Boolean {
        // True when every byte is 0xFF or every byte is 0x00. An empty array is also true.
        return isAllBytesEqualTo(bytes) || isAllBytesEqualTo(bytes, 0)
    }
}
