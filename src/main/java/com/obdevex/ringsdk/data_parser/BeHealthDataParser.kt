/*
 * Decodes daily health records from the device and hands them to the registered callbacks.
 * processDailyHealthData reads a version byte and a per-record length from the block header, cuts
 * the rest into fixed-size records and passes version 3 records to parseHealthDataV3, which
 * unpacks each one into a HealthDataBean. The parsed list is delivered on the main thread first.
 * Afterwards, if two or more records were parsed and the device is still marked inactive, the
 * activation state is saved and uploaded on an IO context.
 */
package com.obdevex.ringsdk.data_parser

import com.obdevex.aizo.ext.binaryToBytes
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntBigEndian
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.ext.bytesToBinary
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.util.ActivateManager
import com.obdevex.ringsdk.util.Filter
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.aizo.ble.util.Ktx.runIo
import com.obdevex.aizo.ble.util.Ktx.runMain

object BeHealthDataParser {

    fun parseHealthDataV3(data: ByteArray?): HealthDataBean? {
        logBx("解析单个v3日常健康数据.", "parseHealthDataV3")
        val packet = data ?: return null
        // The widths below add up to 24: 6 time bytes, six single-byte readings, a 9-byte packed
        // field and 3 trailing bytes that are never read.
        if (packet.size < 24) return null
        val splitData = packet.split(6, 1, 1, 1, 1, 1, 1, 9, 3)
        if (splitData.size < 9) return null
        if (BeDataReceive.isAllZero(splitData[0])) return null

        try {
            val timeInMillis = AizoComUtil.getTimeLong(splitData[0])
            val healthDataBean = HealthDataBean()
            healthDataBean.device = currentMac
            healthDataBean.date = timeInMillis.cleanDay()
            healthDataBean.time = timeInMillis
            healthDataBean.hr = splitData[1].toIntBig()
            healthDataBean.hrv = splitData[2].toIntBig()
            healthDataBean.bo = splitData[3].toIntBig()
            healthDataBean.stress = splitData[4].toIntBig()
            healthDataBean.bpSystolic = splitData[5].toIntBig()
            healthDataBean.bpDiastolic = splitData[6].toIntBig()
            // The 9-byte field is handled as a bit string. At eight characters per byte it is 72
            // long: distance 16, calorie 18, step 17, envtp 11, body temperature 9, and the last
            // bit for sos.
            val body = splitData[7].bytesToBinary()
            val sportStr = body.substring(0, 16)
            // Distance is scaled by 100, so a raw value of 12 becomes 1200.
            healthDataBean.distance = sportStr.binaryToBytes().toIntBig() * 100
            val calorieStr = body.substring(16, 34)
            healthDataBean.calorie = calorieStr.binaryToBytes().toIntBig()
            val stepStr = body.substring(34, 51)
            healthDataBean.step = stepStr.binaryToBytes().toIntBig()
            val envtpStr = body.substring(51, 62)
            // Both temperatures are stored in tenths, so a raw 365 gives 36.5. Only envtp is read
            // with toIntBigEndian.
            healthDataBean.envtp = envtpStr.binaryToBytes().toIntBigEndian() / 10f

            val bodytpStr = body.substring(62, 71)
            healthDataBean.temp = bodytpStr.binaryToBytes().toIntBig() / 10f
            val sosStr = body.substring(71)
            healthDataBean.sos = sosStr.binaryToBytes().toIntBig()

            // An envtp that Filter.isAvailEnvTp rejects is replaced by Constant.INVALID_ENV_TP,
            // and the record is kept.
            healthDataBean.envtp = if (Filter.isAvailEnvTp(healthDataBean.envtp)) healthDataBean.envtp else Constant.INVALID_ENV_TP
            logBx("收到日常健康数据，time=${TimeUtil.getTimeStr2(healthDataBean.time)}, timeInMillis=${healthDataBean.time}, hr=${healthDataBean.hr}, hrv=${healthDataBean.hrv}, bo=${healthDataBean.bo}, bodytp=${healthDataBean.temp}, envtp=${healthDataBean.envtp}, step=${healthDataBean.step}, calorie=${healthDataBean.calorie}, distance=${healthDataBean.distance}, sos=${healthDataBean.sos}, stress=${healthDataBean.stress}, bpSystolic=${healthDataBean.bpSystolic}, bpDystolic=${healthDataBean.bpDiastolic}")
            return healthDataBean
        } catch (e: Throwable) { logBx(e) }
        return null
    }

    suspend fun processDailyHealthData(datetime: Long, pktBytes: ByteArray?): Int {
        logBx(this, "日常健康数据解析, 数据块总长度=${pktBytes?.size}")
        // A block needs at least 3 bytes, so that the data part after the two header bytes is not
        // empty.
        if (pktBytes == null || pktBytes.size <= 2) {
            logBx(this, "健康数据为空, 结束处理")
            return 0
        }
        val splitData = pktBytes.split(1, 1, pktBytes.size - 2)
        val ver = splitData[0].toIntBig()
        val len = splitData[1].toIntBig()
        if (len <= 0) {
            logBx(this, "健康数据单条长度无效, len=$len, 结束处理")
            return 0
        }
        val healthDatas = mutableListOf<HealthDataBean>()
        val dataArray = splitData[2]
        // Integer division drops a trailing partial record: 50 data bytes with len 24 give 2
        // records, and the last 2 bytes are ignored.
        val count = dataArray.size / len
        for (i in 0 until count) {
            val array = ByteArray(len)
            dataArray.copyInto(array, 0, i * len, i * len + len)
            if (BeDataReceive.isAllZero(array)) continue
            // Only version 3 is decoded; with any other version the list stays empty and the
            // method still returns 1.
            val bean = when (ver) {
                3 -> parseHealthDataV3(array)
                else -> null
            }
            bean?.let { healthDatas.add(it) }
        }
        // A return of 0 means the block was empty or had an invalid length; 1 means it was
        // processed, even if no record was parsed.
        if (healthDatas.isEmpty()) return 1

        // Awaiting makes every callback receive the list before the activation logic runs.
        runMain {
            // 注意: 需要在主线程返回数据
            Constant.healthDataCallback.forEachIndexed { index, healthDataCallback ->
                healthDataCallback.onReceive(healthDatas)
                logBx("返回日常健康数据，数据数量=${healthDatas.size}")
            }
        }.await()

        // 检查是否有两个以上的心率数据
        if (healthDatas.size >= 2) {
            if (DeviceManager.watchAbout == null) {
                // 设备信息为空,不执行自动激活
                logBx("开始上报服务器失败,设备信息为空!请绑定设备获取! 取消上报。")
            } else if (LocalSave.deviceActivate.device_activate_state.toInt() != 0) {
                // 激活状态不为未激活,不执行自动激活
                logBx("本地保存设备激活状态以及激活事件已经被设置，不做任何处理。")
            } else {
                logBx("日常健康数据CC62: 有两个以上的心率数据且设备未激活，则设置设备激活并上报服务器")
                // 有两个以上的心率数据,执行上报,设置设备激活状态以及激活事件
                runIo {
                    // The state is set to "1" before the upload, so later blocks see a nonzero
                    // state and skip this branch.
                    LocalSave.deviceActivate.device_activate_state = "1"
                    LocalSave.deviceActivate.device_activate_time = TimeUtil.getTimeStr2(System.currentTimeMillis())
                    // 日常健康数据CC62: 有两个以上的心率数据, 上报激活数据
                    ActivateManager.uploadActivate(DeviceManager.watchAbout!!,LocalSave.deviceActivate,ActivateManager.ACTIVATE_TYPE_DEVICE_CMD)
                }.await()
            }
        }
        return 1
    }
}
