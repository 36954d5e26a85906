package com.obdevex.ringsdk

import android.app.Application
import com.obdevex.aizo.ble.callback.LogListener
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordParam
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.VoiceRecordParamCallback
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback
import com.obdevex.ringsdk.util.The3rdAuthUtil
import com.obdevex.ringsdk.voicerecord.VoiceRecordManager
import com.brinobex.product.util.runIo
import com.brinobex.product.util.tryAwait
import com.simo.ecgsdk.ECGDelegate
import com.simo.ecgsdk.ECGManager

object ServiceSdkCommandV2 {
    /** 校验3rd信息 **/
    private suspend fun init(ecg: Boolean, application: Application) {
        logIx("")
        The3rdAuthUtil.updateThe3rdAuthInfo("all", System.currentTimeMillis())

        if (ecg) {
            logIx("")
            // 初始化ECG SDK
            The3rdAuthUtil.ecgAuthInfo?.authKey?.let {
                ECGManager.shared().register(application, it, ECGDelegate.auto)
            }
        }
    }

    /** 立即测量 **/
    @JvmStatic
    private suspend fun instantMeasurement(type: Int, operation: Int, callback: MeasureResultCallback) {
        val cmd = byteArrayOf(0x31, 0x51, type.toByte(), operation.toByte())
        val b = runIo { BtHelper.requestHex(cmd, byteArrayOf(), "") }.await()
        val result = b?.run { this[3] == 0x01.toByte() } ?: false
        if (result) {
            if (operation == 2) {
                callback.measureResult(MeasureResult())
            }
        } else {
            runMain { callback.measureResult(MeasureResult()) }
        }
    }

    /** 语音 **/
    private suspend fun getVoiceRecordFile(rfbFlag: Boolean) {
        VoiceRecordManager.fetchRecordFile(rfbFlag)
    }

    private suspend fun getVoiceRecordParam(callback: VoiceRecordParamCallback) {
        val voiceRecordParameters: Any? = DeviceManager.getVoiceRecordParameters()
        if (voiceRecordParameters == null || (voiceRecordParameters is List<*> && voiceRecordParameters.isEmpty())) {
            val voiceRecordSettingResult = VoiceRecordSettingResult()
            voiceRecordSettingResult.code = 0x02
            voiceRecordSettingResult.message = "Failed"
            voiceRecordSettingResult.data = null
            callback.onResult(voiceRecordSettingResult)
        } else {
            val voiceRecordSettingResult = VoiceRecordSettingResult()
            voiceRecordSettingResult.code = 0x01
            voiceRecordSettingResult.message = "Success"
            voiceRecordSettingResult.data = voiceRecordParameters as VoiceRecordParam?
            callback.onResult(voiceRecordSettingResult)
        }
    }

    /** 设备相关 **/
    private suspend fun handleDevice(type: Int, callback: BCallback) {
        val cmd = byteArrayOf(0x10, 0x09, type.toByte())
        val succes = runIo {
            BtHelper.requestHex(cmd, byteArrayOf().toIntBig()) != null
        }.tryAwait() ?: false
        when (type) {
            0x01, 0x02 -> DeviceManager.delDevice()
            0x04 -> {
                BtHelper.disconnect()
                BtHelper.connect(currentMac)
            }

            else -> {}
        }
        runMain { callback.result(succes) }
    }

    class InitLogListener : LogListener {
        override fun log(log: String) {
            logIx(log)
        }

    }
}
