/*
 * Runs one blood-glucose measurement on the ring and reports it through a BloodGluMeasureCallback.
 * start checks the ring's authorization and the stored glucose user id, sends the start command
 * over Bluetooth and begins a six-minute progress animator. The measurement then ends in one of
 * two ways: BleBloodGluDataUtil.onFinished sends the stop command, or the animator reaches 100.
 * Both ways lead to processData, which gathers the PPG samples since startTime, uploads them for a
 * measurement id and polls the day's risk level. startTime, the fasting and meal flags and the
 * callback are shared across these calls, and reset clears the first three.
 */
package com.obdevex.ringsdk.bloodglu

import android.animation.ValueAnimator
import android.view.animation.LinearInterpolator
import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.BSRiskAnalysisRequest
import com.obdevex.ringsdk.bean.PPGdata
import com.obdevex.ringsdk.bean.RefreshToken
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.bean.UploadPPG
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.util.DeviceAuthManager
import com.obdevex.ringsdk.util.TimeUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import telviBex.CommandCodes
import kotlinx.coroutines.delay

class BloodGluHelper {

    /**
     * Minimum sample count: if fewer than 240 PPG samples are collected since startTime,
     * bloodGluProcess reports no data and returns null.
     */
    private val least_data_num = 240
    internal var startTime = 0L
    /**
     * The same type byte goes to both the start and stop command builders, so both commands target
     * one measurement mode.
     */
    private val measureType = 8

    internal var mBloodGLuCallback: BloodGluMeasureCallback? = null

    internal var isFasting = false
    internal var within2HrsMeal = false

    /**
     * The animator is built lazily on the first start. It counts 0 to 100 over 360000 ms, so
     * progress rises about one step every 3.6 s.
     */
    private val animator by lazy {
        ValueAnimator.ofInt(0, 100).apply {
            addUpdateListener {
                val value = it.animatedValue as Int
                mBloodGLuCallback?.onMeasureProgress(value)
                // This is the timeout path; when the ring signals the end, onFinished cancels the
                // animator first, so this does not run.
                if (value == 100) {
                    logBx("倒计时6分钟结束，没有收到戒指结束，尝试处理数据")
                    processData()
                }
            }
            interpolator = LinearInterpolator()
            duration = 360_000 //6分钟
        }
    }

    fun createBloodGluUser(
        age: Int, gender: Int, height: Int, weight: Float,
        hasDiabetesFamilyHistory: Boolean, callback: BCallback
    ) {
        // weight is passed before height here, the reverse of this method's parameter order.
        ServiceSdkCommandV2.aLifeScope.launch {
            createBloodGluUserBlock(age, gender, weight, height, hasDiabetesFamilyHistory, callback, this@BloodGluHelper)
        }
    }

    fun updateBloodGluUser(
        age: Int, gender: Int, height: Int, weight: Float,
        hasDiabetesFamilyHistory: Boolean, callback: BCallback
    ) {
        ServiceSdkCommandV2.aLifeScope.launch {
            updateBloodGluUserBody(age, gender, weight, height, hasDiabetesFamilyHistory, callback)
        }
    }

    fun start(isFasting: Boolean, within2HrsMeal: Boolean, callback: BloodGluMeasureCallback) {
        // Clears the previous session's time, flags and buffered data before the new flags and
        // callback are stored.
        reset()
        mBloodGLuCallback = callback
        this.isFasting = isFasting
        this.within2HrsMeal = within2HrsMeal
        ServiceSdkCommandV2.aLifeScope.launch {
            val isAuthority = DeviceAuthManager.checkMacGluAuthority(currentMac)
            if (!isAuthority) {
                logIx("该戒指未获得血糖功能授权")
                //没有授权时直接返回
                ServiceSdkCommandV2.runMain { notifyNotAuthorized(callback) }
                return@launch
            }
            logIx("该戒指已获得血糖功能授权")
            val userId = LocalSave.gluUserId
            if (userId == null) {
                ServiceSdkCommandV2.runMain { notifyCreateUserFirst(mBloodGLuCallback) }
                logIx("please create user first")
                return@launch
            }
            // Recorded before the start command. bloodGluProcess reads samples from this time and
            // sets the end time five minutes later.
            startTime = System.currentTimeMillis()
            val startResult = Ktx.runIo { startMeasure() }.await()
            // A null reply gives notifyStartFailed, reply byte 3 equal to 1 gives notifyStartOk,
            // and any other value gives notifyStartOther; the animator starts in all three cases.
            if (startResult == null) {
                ServiceSdkCommandV2.runMain { notifyStartFailed(mBloodGLuCallback) }
            } else if (startResult[3] == 1.toByte()) {
                ServiceSdkCommandV2.runMain { notifyStartOk(mBloodGLuCallback) }
            } else {
                ServiceSdkCommandV2.runMain { notifyStartOther(mBloodGLuCallback) }
            }
            animator.start()
        }

        // Assigned at once, before the launched coroutine finishes the authorization check, and it
        // replaces any handler from an earlier start.
        BleBloodGluDataUtil.onFinished = {
            logBx("")
            animator.cancel()
            //回调到app进度100
            mBloodGLuCallback?.onMeasureProgress(100)
            ServiceSdkCommandV2.aLifeScope.launch {
                //先停止测量，然后上报数据
                stopMeasure()
                processData()
            }
        }
    }

    /**
     * Tells the app processing has begun, then runs the upload-and-poll pipeline off the main
     * thread; failures are reported inside bloodGluProcess, so only a non-null result is delivered
     * here.
     */
    internal fun processData() {
        ServiceSdkCommandV2.runMain { mBloodGLuCallback?.onProcessData() }
        ServiceSdkCommandV2.aLifeScope.launch {
            val riskLevelBean = Ktx.runIo {
                bloodGluProcess(isFasting, within2HrsMeal, startTime, mBloodGLuCallback)
            }.await()
            riskLevelBean?.let {
                ServiceSdkCommandV2.runMain { notifyMeasureResult(mBloodGLuCallback, it) }
            }
        }
    }

    /**
     * reset runs only when the stop command returned a reply, but the callback always receives
     * stopResult, null included.
     */
    fun stop(callback: BCallback) {
        ServiceSdkCommandV2.aLifeScope.launch {
            val stopResult = Ktx.runIo { stopMeasure() }.await()
            if (stopResult != null) {
                reset()
            }
            ServiceSdkCommandV2.runMain { notifyStopped(callback, stopResult) }
        }
    }

    private fun reset() {
        // The cancel is posted through runMain, so it may run after the fields below have already
        // been cleared.
        ServiceSdkCommandV2.runMain { animator.cancel() }
        startTime = 0
        isFasting = false
        within2HrsMeal = false
        BleBloodGluDataUtil.reset()
    }

    internal suspend fun startMeasure(): ByteArray? {
        // Empties the buffered ring data so samples from an earlier session cannot mix into this
        // one.
        BleBloodGluDataUtil.reset()
        return Ktx.runIo {
            BtHelper.requestHex(CommandCodes.GluCommands.startCommand(measureType.toByte()), byteArrayOf(), "")
        }.await()
    }

    suspend fun stopMeasure(): ByteArray? {
        return Ktx.runIo {
            BtHelper.requestHex(CommandCodes.GluCommands.stopCommand(measureType.toByte()), byteArrayOf(), "")
        }.tryAwait()
    }

    /**
     * Returns the server's measurement_id, or null when the request throws, returns nothing, or
     * has no id.
     */
    private suspend fun uploadPPGGetId(bean: BSRiskAnalysisRequest): String? {
        val paramsMap = mapOf<String, Any?>(
            "cmd" to "actxuploadUserPPG",
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
            "jwtusertoken" to LocalSave.gluToken,
            "deviceid" to bean.deviceId,
            "macaddress" to currentMac,
            "fasting" to if (bean.fasting) 1 else 0,
            "" to if (bean.within2HrsMeal) 1 else 0,
            "starttime" to bean.start,
            "endtime" to bean.end,
            "nBit" to bean.nBit,
            "" to bean.ppgData
        )
        // Exceptions from the request are turned into null, which bloodGluProcess reports as an
        // upload failure.
        return try {
            val uploadPPG = Ktx.runIo {
                retryQuest<UploadPPG>(Gson().toJson(paramsMap, object : TypeToken<Map<String, Any?>>() {}.type))
            }.tryAwait()
            uploadPPG?.measurement_id
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Requests a fresh user token for userid and returns it, or null when retryQuest gets no
     * response.
     */
    suspend fun refreshToken(userid: Long): String? {
        val paramsMap = mapOf<String, Any?>(
            "cmd" to "actxgetRefreshUserToken",
            "userID" to userid,
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret
        )
        val refreshToken = Ktx.runIo {
            retryQuest<RefreshToken>(Gson().toJson(paramsMap, object : TypeToken<Map<String, Any?>>() {}.type))
        }.await()
        return refreshToken?.token
    }

    /**
     * Waits 30 s for server analysis, then polls every 10 s. A reply counts only when
     * completed_progress is true. Incomplete replies wait without raising the counter, and only
     * three exceptions end the loop with null.
     */
    private suspend fun getCurrentDayRiskLevel(cb: BloodGluMeasureCallback?): RiskLevel? {
        val paramsMap = mutableMapOf<String, Any?>(
            "cmd" to "actxgetCurrentDayRiskLevel",
            "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
            "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
            "key" to BleBloodGluDataUtil.gluModel.authKey,
            "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
            "jwtusertoken" to LocalSave.gluToken,
            "deviceid" to BleBloodGluDataUtil.gluModel.modelId, //model ID
            "macaddress" to currentMac
        )
        delay(30_000)
        val maxRetry = 3
        val retryDelay = 10_000L
        var currentRetry = 0
        // Polls until the analysis is completed; only failed requests count as retries
        while (currentRetry < maxRetry) {
            try {
                val riskLevel: RiskLevel? = Ktx.runIo { currentDayRiskLevel(paramsMap) }.await()
                if (riskLevel != null && riskLevel.measurement_data.completed_progress) {
                    logBx("getRiskLevel  responseBody$riskLevel")
                    return riskLevel
                }
                delay(retryDelay)
            } catch (e: Exception) {
                delay(retryDelay)
                currentRetry++
                if (currentRetry == maxRetry - 1) {
                    ServiceSdkCommandV2.runMain { notifyCurrentDayError(cb, e) }
                }
            }
        }
        return null
    }

    /**
     * Makes up to three attempts, 1 s apart, and a null response also uses an attempt. An
     * IllegalArgumentException stops the retries at once, and null is returned if no attempt gave
     * a response.
     */
    internal suspend inline fun <reified T> retryQuest(request: String): T? {
        val maxRetry = 3
        var currentRetry = 0
        var result: T? = null
        while (currentRetry < maxRetry) {
            try {
                val response: T? = Ktx.runIo { retryQuestResult<T>(request) }.await()
                if (null != response) {
                    logBx("response received  retry$currentRetry")
                    result = response
                    break
                }
            } catch (e: Exception) {
                logBx("request error $e  maxRetry$maxRetry  currentRetry$currentRetry")
                e.printStackTrace()
                // IllegalArgumentException is treated as final, so it is not retried.
                if (e is IllegalArgumentException){
                    break
                }
            }
            currentRetry++
            delay(1000)
        }
        return result
    }

    /**
     * Pipeline behind processData. It collects samples, checks the count, uploads them for an id,
     * polls the risk level and matches the ids; each failure step notifies cb and returns null.
     */
    internal suspend fun bloodGluProcess(
        isFasting: Boolean,
        within2HrsMeal: Boolean,
        startTime: Long,
        cb: BloodGluMeasureCallback?,
    ): RiskLevel? {
        val ppgData = mutableListOf<PPGdata>()
        // The overload fills ppgData in place with samples taken from startTime onward.
        Ktx.runIo { bloodGluProcess(startTime, ppgData) }.await()
        if (ppgData.size < least_data_num) {
            ServiceSdkCommandV2.runMain { notifyNoData(cb) }
            return null
        }
        // The end time is always startTime plus 300000 ms, not the real finish time; for example,
        // a 10:00:00 start gives 10:05:00.
        val riskAnalysisRequest = BSRiskAnalysisRequest(
            fasting = isFasting, within2HrsMeal = within2HrsMeal,
            start = TimeUtil.getTimeStr2(startTime),
            end = TimeUtil.getTimeStr2(startTime + 5 * 60 * 1000),
            deviceId = BleBloodGluDataUtil.gluModel.modelId,
            nBit = BleBloodGluDataUtil.gluModel.dataBits,
            ppgData = ppgData
        )
        val measurementId = uploadPPGGetId(riskAnalysisRequest)
        if (measurementId.isNullOrEmpty()) {
            ServiceSdkCommandV2.runMain { notifyUploadFailed(cb) }
            return null
        }
        val riskLevel = getCurrentDayRiskLevel(cb)
        // The risk level is returned only when its measurement_id equals the id from this upload;
        // any other result, or none, gives notifyRiskFailed.
        if (riskLevel != null && riskLevel.measurement_data.measurement_id == measurementId) {
            return riskLevel
        }
        ServiceSdkCommandV2.runMain { notifyRiskFailed(cb) }
        return null
    }

}
