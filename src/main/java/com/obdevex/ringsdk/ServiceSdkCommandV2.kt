/*
 * Serves as the app-facing entry point to a smart-ring SDK. Nearly every public method logs its
 * arguments and forwards to a manager object such as DeviceManager, SportManager, BloodGluManager
 * or ScoreManager, often inside aLifeScope.launch so the call returns at once and the answer
 * arrives later through a callback. Results come back by two routes: callbacks passed straight to
 * a manager, or listener lists kept in Constant, which the send* and callback* methods fan out on
 * the main thread through callBack. Several sync requests empty their list before adding the new
 * callback, so only the latest caller is notified. init must run first: it sets context, stores
 * app identity in LocalSave, starts the Bluetooth layer and, when ecg is true, registers the ECG
 * SDK in a coroutine.
 */
package com.obdevex.ringsdk

import android.app.Application
import androidx.appcompat.app.AppCompatActivity
import com.obdevex.aizo.ble.util.AizoLog
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.be.algorithm.HealthScore
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.BtUtil
import com.obdevex.ringsdk.be.DeviceConfig
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.EcgManager
import com.obdevex.ringsdk.be.core.BeTransparentTransferUtil
import com.obdevex.ringsdk.be.core.BodyfatHelper
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.BodyFat
import com.obdevex.ringsdk.bean.HealthDataBean
import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.bean.EmotionRawData
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.HealthRecord
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.bean.SleepRecord
import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.bean.VibrationModeBean
import com.obdevex.ringsdk.bean.care.CareReminderBean
import com.obdevex.ringsdk.bean.device.DeviceWorkingState
import com.obdevex.ringsdk.bloodglu.BloodGluManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BloodGluMeasureCallback
import com.obdevex.ringsdk.callback.BodyFatCallback
import com.obdevex.ringsdk.callback.ByteArrayCallback
import com.obdevex.ringsdk.callback.DeviceConfigCallback
import com.obdevex.ringsdk.callback.DeviceOtaQueryCallback
import com.obdevex.ringsdk.callback.DeviceOtaResultCallback
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.obdevex.ringsdk.callback.DeviceSosCallback
import com.obdevex.ringsdk.callback.DeviceStorageStateCallback
import com.obdevex.ringsdk.callback.DeviceWorkingStateCallback
import com.obdevex.ringsdk.callback.EmotionDataCallback
import com.obdevex.ringsdk.callback.EmotionRawDataCallback
import com.obdevex.ringsdk.callback.EmotionResultCallback
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.HealthScoreCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.OggFileCallback
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.obdevex.ringsdk.callback.SleepDetailCallback
import com.obdevex.ringsdk.callback.SleepTotalCallback
import com.obdevex.ringsdk.callback.SmartTouchEventCallback
import com.obdevex.ringsdk.callback.SportLiveDataCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.obdevex.ringsdk.callback.StepDataCallback
import com.obdevex.ringsdk.callback.UvResultCallback
import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import com.obdevex.ringsdk.callback.VibrateToggleCallback
import com.obdevex.ringsdk.callback.VibrateWainingDataCallback
import com.obdevex.ringsdk.callback.VibrationModeCallback
import com.obdevex.ringsdk.callback.VoiceRecordCallback
import com.obdevex.ringsdk.callback.VoiceRecordParamCallback
import com.obdevex.ringsdk.callback.VoiceRecordSettingCallback
import com.obdevex.ringsdk.data_parser.BeUvDataParser
import com.obdevex.ringsdk.ecg.ECGCallback
import com.obdevex.ringsdk.emotion.BePpiDataUtil
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.heartrate.HeartRateIntervalManager
import com.obdevex.ringsdk.heartrate.MeasureTimeCallback
import com.obdevex.ringsdk.measure.ContinuousMeasureListener
import com.obdevex.ringsdk.measure.ContinuousMeasureManager
import com.obdevex.ringsdk.measure.MeasureResult
import com.obdevex.ringsdk.measure.MeasureResultCallback
import com.obdevex.ringsdk.measure.MeasureStatusCallback
import com.obdevex.ringsdk.ota.OtaManager
import com.obdevex.ringsdk.ota.realtel_model.RtaManager
import com.obdevex.ringsdk.score.ActivityGoals
import com.obdevex.ringsdk.score.ActivityGoalsCallback
import com.obdevex.ringsdk.score.ScoreManager
import com.obdevex.ringsdk.sos.DeviceSos
import com.obdevex.ringsdk.sport.SportManager
import com.obdevex.ringsdk.userinfo.UserInfo
import com.obdevex.ringsdk.userinfo.UserInfoCallback
import com.obdevex.ringsdk.userinfo.UserManager
import com.obdevex.ringsdk.util.DeviceAuthManager
import com.obdevex.ringsdk.util.EiotLog
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.ringsdk.util.UuidUtil
import com.obdevex.ringsdk.voicerecord.VoiceRecordManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdevex.aizo.ble.callback.LogListener
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordParam
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.util.The3rdAuthUtil
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ble.util.Ktx.runIo
import com.obdevex.aizo.ble.ext.tryAwait
import com.simo.ecgsdk.ECGDelegate
import com.simo.ecgsdk.ECGManager

/**
 * As a Kotlin object there is one instance for the whole process, so context and every listener
 * list reached through Constant are shared by all callers.
 */
object ServiceSdkCommandV2 : BaseManager() {

    /**
     * Assigned only in init; reading it before init throws UninitializedPropertyAccessException,
     * and BtUtil.init receives this value.
     */
    lateinit var context: Application

    /**
     * 开启监听情绪数据回调
     */
    private fun addEmotionCallback(
        callback: EmotionDataCallback,
    ) {
        // Emptying the list first means that, once this method returns, the callback passed in is
        // the only registered emotion data receiver.
        clearEmotionCallback()
        "开始监听情绪数据回调".logIx("addEmotionCallback")
        if (!Constant.emotionCallback.contains(callback)) {
            // Model 0 is selected on the processed-data path; addEmotionRawDataCallback selects 1
            // through the same BePpiDataUtil setter, so the later call decides which model is
            // active.
            BePpiDataUtil.setEmotionCallBackDataModel(0)
            Constant.emotionCallback.add(callback)
        }
    }

    /**
     * 开启监听情绪原始数据回调
     */
    private fun addEmotionRawDataCallback(
        callback: EmotionRawDataCallback,
    ) {
        clearEmotionRawDataCallback()
        "开始监听情绪原始数据回调".logIx("addEmotionRawDataCallback")
        if (!Constant.emotionRawDataCallback.contains(callback)) {
            // Model 1 marks the raw-data path; see addEmotionCallback for model 0.
            BePpiDataUtil.setEmotionCallBackDataModel(1)
            Constant.emotionRawDataCallback.add(callback)
        }
    }

    /**
     * 开启监听主动测量数据回调
     */
    private fun addMearsureCallback(callback: MeasureResultCallback) {
        // Same single-receiver rule as the emotion lists: a second instantMeasurement replaces the
        // earlier callback instead of adding to it.
        cleanMearsureCallback()
        if (!Constant.measureCallback.contains(callback)) {
            Constant.measureCallback.add(callback)
        }
    }

    private fun cleanMearsureCallback() {
        // The guard only skips clear on an empty list; the end state is always an empty list.
        if (!Constant.measureCallback.isNullOrEmpty()) {
            Constant.measureCallback.clear()
        }
    }

    private fun cleanSportCallback() {
        if (!Constant.sportRecordCallback.isNullOrEmpty()) {
            Constant.sportRecordCallback.clear()
        }
    }

    private fun clearEmotionCallback() {
        "停止监听情绪数据回调".logIx("clearEmotionCallback")
        // The BePpiDataUtil model is reset only when callbacks were registered; on an empty list
        // the model is left as it is.
        if (!Constant.emotionCallback.isNullOrEmpty()) {
            BePpiDataUtil.resetEmotionCallBackDataModel()
            Constant.emotionCallback.clear()
        }
    }

    /**
     * 清除情绪原始数据回调
     */
    private fun clearEmotionRawDataCallback() {
        "停止监听情绪原始数据回调".logIx("clearEmotionRawDataCallback")
        if (!Constant.emotionRawDataCallback.isNullOrEmpty()) {
            BePpiDataUtil.resetEmotionCallBackDataModel()
            Constant.emotionRawDataCallback.clear()
        }
    }

    /**
     * 获取蓝牙设备当前存储状态
     *
     * @param callback 存储状态回调
     */
    fun getDeviceStorageState(type: Int = 1, callback: DeviceStorageStateCallback) {
        "获取蓝牙设备当前存储状态".logIx("getDeviceStorageState")
        // type defaults to 1 and is passed on unchanged; the answer goes straight to the callback
        // through DeviceManager.
        DeviceManager.getDeviceStorageState(type, callback)
    }

    fun addCallback(callback: AizoDeviceConnectCallback) {
        // Connection callbacks are kept by DeviceManager rather than in Constant; removeCallback
        // takes them out again.
        DeviceManager.addCallback(callback)
    }

    /**
     * 注册蓝牙设备功能列表监听
     *
     * @param callback 监听回调
     */
    fun addDeviceConfigCallback(callback: DeviceConfigCallback) {
        "获取蓝牙蓝牙设备功能列表".logIx("addDeviceConfigCallback")
        // Appended with no duplicate check, so a callback added twice gets each sendDeviceConfig
        // twice; clearDeviceConfigCallback and onDestory empty the list.
        Constant.deviceConfigCallback.add(callback)
    }


    /**
     * 开始监听设备触控事件
     *
     * @param callback 事件监听回调
     */
    fun addSmartTouchEventListener(callback: SmartTouchEventCallback) {
        "开始监听设备触控事件".logIx("addSmartTouchEventListener")
        // No duplicate check here either; removeSmartTouchEventListener takes the callback out
        // again.
        Constant.smartTouchEventCallbacks.add(callback)
    }

    /**
     * 计算健康评估
     * @param date Long 时间(timestamp)
     * @param sleepData List<SleepRecord> 睡眠记录
     * @param healthData List<HealthRecord> 健康记录
     * @param sportData List<SportRecord> 运动记录
     * @param healthScore List<HealthScore> 健康分数
     * @param callback HealthScoreCallback 结果回调
     */
    fun calcuHealthAssessment(
        date: Long,
        sleepData: List<SleepRecord>,
        healthData: List<HealthRecord>,
        sportData: List<SportRecord>,
        healthScore: List<HealthScore>,
        callback: HealthScoreCallback
    ) {

        ("计算健康评分, 参数: date=${TimeUtil.getTimeStr2(date)}, " +
                "sleepData数量=${sleepData.size}, healthData数量=${healthData.size}, " +
                "sportData数量=${sportData.size}, healthScore数量=${healthScore.size}").logBx(
            "calcuHealthAssessment"
        )
        // The score is computed in a coroutine, so this method returns before the work starts and
        // the outcome reaches the callback handed to ScoreManager.
        aLifeScope.launch {
            ScoreManager.calcuHealthAssessment(
                date,
                sleepData,
                healthData,
                sportData,
                healthScore,
                callback
            )
        }
    }

    /**
     * 回调逻辑
     */
    fun <T> callBack(
        list: List<T>,
        action: T.() -> Unit,
        keepLast: Boolean
    ) {
        // An empty list does nothing. Otherwise the block is posted with runMain. With keepLast
        // true only the most recently added entry runs: for list [a, b], keepLast true calls b
        // only, and false calls a and then b.
        if (!list.isNullOrEmpty()) {
            runMain {
                if (keepLast) {
                    list.last().action()
                } else {
                    list.forEach { it.action() }
                }
            }
        }
    }


    /**
     * 设置设备反馈
     * @param type Int
     * @param callback BCallback
     */
    fun callVibrationExperience(type: Int, callback: BCallback) {

        // Runs in a coroutine; type is passed on unchanged and the outcome comes back through
        // callback.
        aLifeScope.launch { DeviceManager.callVibrationExperience(type, callback) }
    }

    /**
     * 回调设备工作状态结果
     */
    fun callbackDeviceWorkingState(bean: DeviceWorkingState) {
        // Every registered working-state listener receives the same bean, in order of
        // registration, on the main thread.
        callBack(Constant.deviceWorkingStateCallback, action = { result(bean) }, false)
    }


    /**
     * 请求获取设备ECG检测授权状态
     */
    fun checkDeviceEcgAuthority(callback: BCallback) {

        "请求获取设备ECG功能授权状态".logIx("checkDeviceEcgAuthority")
        // The check targets currentMac, the device the Bluetooth layer is working with, not an
        // address the caller supplies.
        DeviceAuthManager.checkDeviceEcgAuthorityState(currentMac, callback)
    }

    /**
     * 请求获取设备情绪检测授权状态
     */
    fun checkDeviceEmotionAuthority(callback: BCallback) {
        "请求获取设备情绪功能授权状态".logIx("checkDeviceEmotionAuthority")
        // Same pattern as the ECG check, for the mood state of currentMac.
        DeviceAuthManager.checkDeviceMoodAuthorityState(currentMac, callback)
    }

    /**
     * 请求获取设备血糖检测授权状态
     */
    fun checkDeviceGluAuthority(callback: BCallback) {

        "请求获取设备血糖功能授权状态".logIx("checkDeviceGluAuthority")
        // Same pattern for the blood-glucose state of currentMac.
        DeviceAuthManager.checkDeviceGluAuthorityState(currentMac, callback)
    }

    /**
     * 清空蓝牙设备功能回调
     */
    fun clearDeviceConfigCallback() {
        if (!Constant.deviceConfigCallback.isNullOrEmpty()) {
            // Called by onDestory as well, which makes it part of teardown.
            Constant.deviceConfigCallback.clear()
        }
    }

    /**
     * 清空电池监听回调
     */
    fun clearPowerStateCallback() {
        if (!Constant.powerStateCallback.isNullOrEmpty()) {
            // Also part of onDestory; drops every registered battery listener at once.
            Constant.powerStateCallback.clear()
        }
    }


    /**
     * 连接蓝牙设备
     *
     * @param mac 待连接设备的MAC地址
     */
    fun connect(mac: String) {

        "连接蓝牙设备, 参数: mac=$mac".logIx("connect")
        // The connect request is issued first, and handleConnectResult is then launched in a
        // coroutine to process the outcome.
        DeviceManager.connect(mac)
        aLifeScope?.launch { DeviceManager.handleConnectResult() }
    }

    /**
     * 创建血糖用户
     *
     * @param age 年龄
     * @param gender 性别
     * @param height 身高
     * @param weight 体重
     * @param hasDiabetesFamilyHistory 是否有糖尿病家族史
     * @param callback 结果回调
     */
    fun createBloodGluUser(
        age: Int,
        gender: Int,
        height: Int,
        weight: Float,
        hasDiabetesFamilyHistory: Boolean,
        callback: BCallback
    ) {

        // Forwards the profile unchanged; the outcome arrives through callback.
        BloodGluManager.createBloodGluUser(age, gender, height, weight, hasDiabetesFamilyHistory, callback)
    }

    /**
     * 重启、解绑、恢复出厂
     * @param type Int
     * @param callback BCallback
     */
    fun deviceSet(type: Int, callback: BCallback) {

        "通知设备重启/解绑/恢复出厂, 参数: type=$type".logIx("deviceSet")
        // Runs in a coroutine; runDeviceSet reports the result before it deletes or reconnects the
        // device.
        aLifeScope.launch { runDeviceSet(type, callback) }
    }

    /**
     * 断开蓝牙设备的连接
     */
    fun disconnect(callback: BCallback) {

        "断开蓝牙设备的连接".logIx("disconnect")
        // DeviceManager.disconnect is called without waiting for the link to report that it is
        // down.
        DeviceManager.disconnect()
        // true is reported as soon as the disconnect request returns, so it means the request was
        // issued, not that the link is already down.
        callback.result(true)
    }

    fun fetchReason() {

        // Launched with no callback, so the caller gets nothing back from this call.
        aLifeScope.launch { DeviceManager.fetchReason() }
    }

    /**
     * 获取当前用户每日活动目标设置
     */
    fun getCurrentActivityGoals(callback: ActivityGoalsCallback) {

        "获取当前用户每日活动目标设置}".logIx("getCurrentActivityGoals")
        // Answered through callback by ScoreManager; no coroutine is started here.
        ScoreManager.getCurrentActivityGoals(callback)
    }

    /**
     * 获取当前设备的健康测量间隔时间
     * @param callback MeasureTimeCallback
     */
    fun getDeviceMeasureTime(callback: MeasureTimeCallback) {

        "获取设备当前健康测量间隔".logIx("getDeviceMeasureTime")
        // Forwards directly; HeartRateIntervalManager answers through callback.
        HeartRateIntervalManager.getDeviceMeasureTime(callback)
    }

    /**
     * 获取蓝牙设备固件OTA升级版本信息
     * @param deviceInfo FirmwareParams
     * @param callback DeviceOtaQueryCallback
     */
    fun getDeviceOtaInfo(deviceInfo: FirmwareParams, callback: DeviceOtaQueryCallback) {

        // The TypeToken and Gson serialization only build the log text; deviceInfo itself is
        // passed on unchanged.
        val type = object : TypeToken<FirmwareParams>() {}.type
        val params = Gson().toJson(deviceInfo, type)
        "获取蓝牙设备固件OTA升级版本信息, 参数: deviceInfo=$params".logIx("getDeviceOtaInfo")
        // deliverDeviceOtaInfo runs in a coroutine and delivers the version query result to
        // callback.
        aLifeScope.launch { deliverDeviceOtaInfo(callback, deviceInfo) }
    }

    /**
     * 获取设备触控设置
     * @param callback DeviceSmartTouchModeCallback
     */
    fun getDeviceSmartTouchMode(callback: DeviceSmartTouchModeCallback) {

        // Synchronous forward; the touch setting is delivered through callback.
        DeviceManager.getDeviceSmartTouchMode(callback)
    }

    /**
     * 注册设备SOS状态回调
     * @param callback DeviceSosCallback
     */
    fun getDeviceSos(callback: DeviceSosCallback) {

        // Despite the name this only registers the callback; sendSosState later notifies every
        // registered entry.
        Constant.sosStateCallback.add(callback)
    }

    /**
     * 同步情绪数据
     */
    fun getEmotion(
        date: Long,
        lastMeasureId: Long,
        callback: EmotionDataCallback,
    ) {

        ("请求同步情绪数据, 参数: date=${TimeUtil.getTimeStr5(date)}, " +
                "已同步数据时间=${TimeUtil.getTimeStr2(lastMeasureId)}, " +
                "timestamp=$lastMeasureId").logIx("getEmotion")
        // Registered before the connection check so there is a receiver when
        // notifyEmotionCallbacks reports the unconnected state.
        addEmotionCallback(callback)
        // When not connected, notifyEmotionCallbacks is launched, the registration is dropped, and
        // no request is sent to the device.
        if (!BtHelper.isConnect()) {
            "设备未连接，不能同步数据".logIx("getEmotion")
            aLifeScope.launch { notifyEmotionCallbacks() }
            clearEmotionCallback()
            return
        }
        // lastMeasureId is the timestamp of data already synced, per the log above; both values go
        // to sendEmotionStartPkt in a coroutine.
        aLifeScope.launch { sendEmotionStartPkt(date, lastMeasureId) }
    }

    /**
     * 分析情绪原始数据
     */
    fun getEmotionByPpi(
        data: List<EmotionRawData>,
        callback: EmotionResultCallback,
    ) {

        // Serialization only feeds the log line, which includes every record, so large inputs
        // produce long log entries.
        val type = object : TypeToken<List<EmotionRawData>>() {}.type
        val params = Gson().toJson(data, type)
        "请求分析情绪原始数据, 请求数据数量=${data.size}, data=$params".logIx("getEmotionByPpi")
        // The analysis runs in emotionByPpiTask inside a coroutine and answers through callback.
        aLifeScope.launch { emotionByPpiTask(data, callback) }
    }

    /**
     * 获取当前情绪自动测量时间间隔
     */
    fun getEmotionMeasureInterval(callback: ICallback) {

        "获取当前情绪自动测量间隔".logIx("getEmotionMeasureInterval")
        // Runs in a coroutine; emotionMeasureInterval delivers the interval to callback.
        aLifeScope.launch { emotionMeasureInterval(callback) }
    }

    /**
     * 查询情绪原始数据
     */
    fun getEmotionRawData(date: Long, lastMeasureId: Long, callback: EmotionRawDataCallback) {

        ("请求同步情绪原始数据, 参数: date=${TimeUtil.getTimeStr5(date)}, " +
                "已同步数据时间=${TimeUtil.getTimeStr2(lastMeasureId)}, " +
                "timestamp=$lastMeasureId").logIx("getEmotionRawData")
        // Same register-then-check order as getEmotion, using the raw-data list and model 1.
        addEmotionRawDataCallback(callback)
        if (!BtHelper.isConnect()) {
            "设备未连接，不能同步数据".logIx("getEmotionRawData")
            // When not connected, emotionRawDataTask is launched and the registration is dropped;
            // nothing is sent to the device.
            aLifeScope.launch { emotionRawDataTask() }
            clearEmotionRawDataCallback()
            return
        }
        // Connected case: emotionRawDataSync sends the request in a coroutine and results reach
        // the callback registered above.
        aLifeScope.launch { emotionRawDataSync(date, lastMeasureId) }
    }

    /**
     * 获取蓝牙设备硬件信息
     */
    fun getFirmwareParams(): FirmwareParams {

        "获取蓝牙设备硬件信息".logIx("addDeviceConfigCallback")
        // Returns synchronously whatever DeviceManager holds for the device; no request is issued
        // here.
        return DeviceManager.getFirmwareParams()
    }

    /**
     * 获取血糖用户id
     *
     * @return 当前血糖用户id
     */
    fun getGluUserid(): Long = BloodGluManager.getGluUserid()

    /**
     * 健康数据主动同步
     * @param timeInMills Long
     * @param callback HealthDataCallback
     */
    fun getHealthData(timeInMills: Long, callback: HealthDataCallback) {
        // The timestamp passes through cleanDay, and only that result is logged and requested; the
        // sleep methods pass timeInMills unchanged.
        val date = timeInMills.cleanDay()
        ("开始同步健康数据, 参数: date=${TimeUtil.getTimeStr2(date)}, " +
                "开始时间=${TimeUtil.getTimeStr2(System.currentTimeMillis())}").logBx("getHealthData")
        // Clear then add: a second getHealthData before the first finishes redirects later
        // sendHealthData and sendHealthDataEnd calls to the newer callback.
        Constant.healthDataCallback.clear()
        Constant.healthDataCallback.add(callback)
        // The sync itself runs in a coroutine; batches arrive through sendHealthData and the end
        // through sendHealthDataEnd.
        aLifeScope.launch { DeviceManager.getHealthData(date) }
    }

    /**
     * 获取当前电池状态
     */
    fun getInstantPowerState() {

        "获取当前电池状态".logIx("getInstantPowerState")
        // Takes no callback, so this call itself returns nothing to the caller.
        aLifeScope.launch { DeviceManager.getInstantPowerState() }
    }

    /**
     * 获取当前实时测量状态
     */
    fun getMeasureStatus(callback: MeasureStatusCallback) {

        "获取当前实时测量状态".logIx("getMeasureStatus")
        // Forwards directly; ContinuousMeasureManager answers through callback.
        ContinuousMeasureManager.getMeasureStatus(callback)
    }

    /**
     * 睡眠完整数据主动同步
     * @param timeInMills Long
     * @param callback SleepDataCallback
     */
    fun getSleepData(timeInMills: Long, callback: SleepDataCallback) {

        ("开始同步睡眠数据, 参数: date=${TimeUtil.getTimeStr2(timeInMills)}, "
                + "开始同步时间=${TimeUtil.getTimeStr2(System.currentTimeMillis())}").logBx(
            "getSleepData"
        )
        // Single-receiver rule again; sendSleepData notifies the callback kept here.
        Constant.sleepDataCallback.clear()
        Constant.sleepDataCallback.add(callback)
        // The sync runs in a coroutine with the raw timeInMills.
        aLifeScope.launch { DeviceManager.getSleepData(timeInMills) }
    }

    /**
     * 睡眠详细数据主动同步
     * @param timeInMills Long
     * @param callback SleepDetailCallback
     */
    fun getSleepDetail(timeInMills: Long, callback: SleepDetailCallback) {

        ("开始同步睡眠详细数据, 参数: date=${TimeUtil.getTimeStr2(timeInMills)}, "
                + "开始同步时间=${TimeUtil.getTimeStr2(System.currentTimeMillis())}").logBx(
            "getSleepDetail"
        )
        // Single receiver for detailed sleep data; a newer request replaces the older callback.
        Constant.sleepDetailCallback.clear()
        Constant.sleepDetailCallback.add(callback)
        aLifeScope.launch { DeviceManager.getSleepDetail(timeInMills) }
    }

    /**
     * 睡眠综合数据主动同步
     * @param timeInMills Long
     * @param callback SleepTotalCallback
     */
    fun getSleepTotal(timeInMills: Long, callback: SleepTotalCallback) {

        ("开始同步睡眠综合数据, 参数: date=${TimeUtil.getTimeStr2(timeInMills)}, "
                + "开始同步时间=${TimeUtil.getTimeStr2(System.currentTimeMillis())}").logBx(
            "getSleepTotal"
        )
        // Single receiver for total sleep data, following the same replace-then-sync order.
        Constant.sleepTotalCallback.clear()
        Constant.sleepTotalCallback.add(callback)
        aLifeScope.launch { DeviceManager.getSleepTotal(timeInMills) }
    }

    /**
     * 查询设备当前SOS紧急求助的开关状态
     * @param callback ICallback
     */
    fun getSosState(callback: ICallback) {

        // Synchronous forward; the switch state arrives through callback.
        DeviceManager.getSosState(callback)
    }

    /**
     * 获取运动实时数据
     */
    fun getSportLiveData(sportType: Int, sportId: Long, callback: SportLiveDataCallback) {

        // Forwards directly to SportManager; sportData below does the same through a callback
        // adapter.
        SportManager.getSportLiveData(sportType, sportId, callback)
    }

    /**
     * 请求获取运动数据
     */
    fun getSportRecord(callback: SportRecordCallback) {

        // SportManager delivers the records through callback.
        SportManager.getSportRecord(callback)
    }

    /**
     * 获取当前运动状态
     */
    fun getSportStatus(callback: SportStatusCallback) {

        // SportManager delivers the status through callback.
        SportManager.getSportStatus(callback)
    }

    /**
     * 获取当前实时步数
     */
    fun getStepData(callback: StepDataCallback) {

        "获取当前步数".logIx("getStepData")
        // Only one step receiver is kept; sendStepData notifies it.
        Constant.stepDataCallbacks.clear()
        Constant.stepDataCallbacks.add(callback)
        // The step request runs in a coroutine after the callback is in place, so an early reply
        // still finds its receiver.
        aLifeScope.launch { DeviceManager.getStepData() }
    }

    /**
     * 查询设备当前触控事件上报开关状态
     */
    fun getTouchEventReportSwitch(callback: ICallback) {

        "获取设备当前触控事件上报开关状态".logIx("getTouchEventReportSwitch")
        // Runs in a coroutine; DeviceManager answers through callback.
        aLifeScope.launch { DeviceManager.getTouchEventReportSwitch(callback) }

    }

    /**
     * 获取设备触摸控制息屏设置
     */
    fun getTouchSleepSwitch(callback: ICallback) {

        // Synchronous forward; DeviceManager answers through callback.
        DeviceManager.getTouchSleepSwitch(callback)
    }

    fun getTouchVideoOpMode(callback: ICallback) {

        // Synchronous forward; DeviceManager answers through callback.
        DeviceManager.getTouchVideoOpMode(callback)
    }


    /**
     * 获取设备触摸控制是否处于工作状态
     */
    fun getTouchWorkState(callback: ICallback) {

        // Synchronous forward; DeviceManager answers through callback.
        DeviceManager.getTouchWorkState(callback)
    }

    /**
     * 获取当前用户信息
     */
    fun getUserInfo(callback: UserInfoCallback) {

        "获取当前用户信息}".logIx("getUserInfo")
        // UserManager answers through callback; nothing is sent to the device here.
        UserManager.getUserInfo(callback)
    }

    /**
     * 获取紫外线数据
     */
    fun getUvData(
        date: Long,
        callback: UvResultCallback,
    ) {

        "开始同步紫外线数据, 参数: date=${TimeUtil.getTimeStr5(date)}".logIx("getUvData")
        // BeUvDataParser is an object, so the callback is registered on shared state that later
        // getUvData calls also use.
        val parser = BeUvDataParser
        parser.addUvDataCallback(callback)
        // When not connected, notifyNotConnected is launched and the parser's callbacks are
        // cleared; no request is sent.
        if (!BtHelper.isConnect()) {
            "设备未连接，不能同步数据".logIx("getUvData")
            aLifeScope.launch { parser.notifyNotConnected() }
            parser.clearUvDataCallback()
            return
        }
        // Connected case: the parser fetches the day's data in a coroutine and reports to the
        // callback registered above.
        aLifeScope.launch { parser.getUvData(date) }
    }

    /**
     * 获取振动闹钟
     */
    fun getVibrateAlarm(callback: VibrateAlarmsCallback) {

        // Runs in a coroutine; DeviceManager delivers the alarms through callback.
        aLifeScope.launch { DeviceManager.getVibrateAlarm(callback) }
    }

    /**
     * 获取设备触控振动开关
     * @param type Int
     * @param callback VibrateToggleCallback
     */
    fun getVibrateToggle(type: Int, callback: VibrateToggleCallback) {

        // type is passed on unchanged; the toggle state arrives through callback.
        aLifeScope.launch { DeviceManager.getVibrateToggle(type, callback) }
    }


    /**
     * 获取设备通话提醒，信息提醒，闹钟提醒,蓝牙断连等振动设置
     * @param type Int
     * @param callback VibrateWainingDataCallback
     */
    fun getVibrateWaining(
        type: Int,
        callback: VibrateWainingDataCallback,
    ) {

        // type selects which vibration setting is queried; the answer arrives through callback.
        aLifeScope.launch { DeviceManager.getVibrateWaining(type, callback) }
    }

    /**
     * 获取设备触控的震动方式
     */
    fun getVibrationMode(mode: Int, callback: VibrationModeCallback) {

        // Unlike the other vibration getters, this one is not launched in a coroutine.
        DeviceManager.getVibrationMode(mode, callback)
    }

    /**
     * 同步录音文件
     *
     * @param rfbFlag 录音文件覆写功能开启标识
     * @param callback 回调
     */
    fun getVoiceRecordFile(rfbFlag: Boolean, callback: VoiceRecordCallback) {

        "开始同步录音文件, 参数: rfbFlag=$rfbFlag".logIx("getVoiceRecordFile")
        // The callback goes to VoiceRecordManager before the fetch starts, so file results have a
        // receiver.
        VoiceRecordManager.addCallback(callback)
        // Resolves to the private suspend overload below, which takes only the Boolean, and runs
        // it in a coroutine.
        aLifeScope.launch { getVoiceRecordFile(rfbFlag) }
    }

    /**
     * 查询设备当前录音参数
     */
    fun getVoiceRecordParam(callback: VoiceRecordParamCallback) {

        "查询设备当前录音参数".logIx("getVoiceRecordParam")
        // runVoiceRecordParam wraps the device answer in a VoiceRecordSettingResult before it
        // reaches callback.
        aLifeScope.launch { runVoiceRecordParam(callback) }
    }

    /**
     * 提醒手机做某些操作（拍照，接听/拒接，切歌）
     * @param type Int
     * @param callback BCallback
     */
    fun handleDevice(type: Int, callback: BCallback) {

        // type is passed on unchanged in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.handleDevice(type, callback) }
    }


    fun init(c: Application, debugging: Boolean) {
        // Calls the full init with fixed identity values, no UUID list and ecg true; country "CN"
        // makes init store region 1.
        init(
            c,
            1,
            "1.0.0",
            "EXAMPLE_RINGSDK_DEMOAPP",
            "com.example.ringsdk.demoapp",
            "CN",
            "ZH",
            null, true, debugging
        )
    }

    /**
     * 开启主动测量
     * @param type Int 测量类型
     * @param operation Int 操作类型, 2 为停止测量
     */
    fun instantMeasurement(
        type: Int,
        operation: Int,
        callback: MeasureResultCallback
    ) {
        ("开启主动测量, 参数: type=${type}, operation=$operation, " +
                "开始时间=${TimeUtil.getTimeStr2(System.currentTimeMillis())}").logBx(
            "instantMeasurement"
        )
        // A stop request (operation 2) leaves the current measure callback list as it is; any
        // other operation replaces it with this callback.
        if (operation != 2) {
            addMearsureCallback(callback)
        }
        // The callback is also passed straight to runInstantMeasurement, which uses it for the
        // immediate reply.
        aLifeScope.launch { runInstantMeasurement(type, operation, callback) }
    }

    /**
     * 给设备推送普通消息提醒指令
     * @param callback BCallback
     */
    fun messageNotifyEvent(callback: BCallback) {

        // Runs in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.messageNotifyEvent(callback) }
    }


    /**
     * 通知SDK绑定蓝牙设备，获取设备软硬件信息
     * @param deviceName String
     * @param deviceMac String
     * @param callback BCallback
     */
    fun notifyBoundDevice(deviceName: String, deviceMac: String, callback: BCallback) {

        ("通知SDK绑定蓝牙设备, 获取设备软硬件信息, " +
                "参数: deviceName=$deviceName, deviceMac=$deviceMac").logIx("notifyBoundDevice")
        // DeviceManager gathers the device's software and hardware information and reports through
        // callback.
        DeviceManager.notifyBoundDevice(deviceName, deviceMac, callback)
    }

    /**
     * 销毁RING SDK
     */
    fun onDestory() {

        "销毁RING SDK".logIx("onDestory")
        // onDestory clears the measure, power, device-config and sport-record lists and unbinds
        // the device; lists such as health, sleep, SOS and working-state keep their entries.
        cleanMearsureCallback()
        clearPowerStateCallback()
        clearDeviceConfigCallback()
        // Runs after the listener lists are cleared, so replies arriving later find fewer
        // receivers.
        DeviceManager.notifyUnboundDevice()
        cleanSportCallback()
    }

    /**
     *  请求将OPUS文件, 封装为OGG格式文件并返回
     *
     * @param opusFile opus音频文件
     * @param callback Ogg文件结果回调
     */
    fun opusToOgg(opusFile: OpusFileBean, callback: OggFileCallback) {

        "请求OPUS文件封装OGG文件, 参数: filename=${opusFile.fileName}".logIx("opusToOgg")
        // The package-level opusToOgg is named in full because an unqualified call here would
        // resolve to this member function itself.
        aLifeScope.launch { com.obdevex.ringsdk.opusToOgg(opusFile, callback) }
    }

    /**
     * 注册设备录音工作状态监听
     * @param callback DeviceWorkingStateCallback
     */
    fun registerDeviceWorkingStateListener(callback: DeviceWorkingStateCallback) {

        "注册设备录音工作状态监听".logIx("registerDeviceWorkingStateListener")
        // Appended without a duplicate check; unregisterDeviceWorkingStateListener takes it out
        // again.
        Constant.deviceWorkingStateCallback.add(callback)
    }


    /**
     * 开启电池监听
     */
    fun registerPowerStateListener(callback: PowerStateCallback) {

        "开始监听电池状态".logIx("registerPowerStateListener")
        // Appended without a duplicate check; sendPowerState notifies every entry.
        Constant.powerStateCallback.add(callback)
    }


    /**
     * 注册透传报文监听
     * @param callback ByteArrayCallback
     */
    fun registerTransparentPacketListener(callback: ByteArrayCallback) {

        "注册透传报文监听".logIx("registerTransparentPacketListener")
        // Added to BeTransparentTransferUtil; unregisterTransparentPacketListener resets all
        // listeners, not only this one.
        BeTransparentTransferUtil.addListener(callback)
    }


    fun removeCallback(callback: AizoDeviceConnectCallback) {
        // Counterpart of addCallback, kept by DeviceManager.
        DeviceManager.removeCallback(callback)
    }

    /**
     * 清除血糖用户id
     *
     * @return true为清除成功
     */
    fun removeGluUserid(): Boolean = BloodGluManager.removeGluUserid()

    /**
     * 停止监听设备触控事件
     * @param callback SmartTouchEventCallback
     */
    fun removeSmartTouchEventListener(callback: SmartTouchEventCallback) {

        "停止监听设备触控事件".logIx("removeSmartTouchEventListener")
        // Removes only this callback; other touch listeners stay registered.
        Constant.smartTouchEventCallbacks.remove(callback)
    }

    /**
     *  请求高速连接传输
     */
    fun requestConnectionPriority() {

        // Runs in a coroutine with no callback.
        aLifeScope.launch { DeviceManager.requestConnectionPriority() }
    }

    /**
     * 搜索蓝牙设备
     * @param context AppCompatActivity
     * @param timeout Int 超时时间
     * @param filterNameList List<String> 设备名称过滤列表
     * @param keepOnce Boolean
     * @param lis OnBluetoothSearchListener 回调监听
     */
    fun searchBtDevice(
        context: AppCompatActivity? = null,
        timeout: Int? = null,
        filterNameList: List<String> = emptyList(),
        keepOnce: Boolean = true,
        lis: OnBluetoothSearchListener
    ) {

        // Serialization only builds the log text. A null context or timeout is passed through as
        // null, leaving the choice to BtUtil.searchBe.
        val type = object : TypeToken<List<String>>() {}.type
        val params = Gson().toJson(filterNameList, type)
        "开始搜索蓝牙设备, 参数: filterNameList=$params, timeout=$timeout, keepOnce=$keepOnce".logIx(
            "searchBtDevice"
        )
        // stopSearchBtDevice ends the search started here.
        BtUtil.searchBe(context, timeout, filterNameList, keepOnce, lis)
    }

    /**
     * 设备功能配置 回调
     */
    fun sendDeviceConfig(bean: DeviceConfig) {
        // Every registered device-config callback gets the bean on the main thread.
        callBack(Constant.deviceConfigCallback, action = { result(bean) }, false)
    }

    /**
     * 回调日常健康数据
     */
    fun sendHealthData(list: MutableList<HealthDataBean>) {
        // Each batch goes to the single health callback set by getHealthData.
        callBack(Constant.healthDataCallback, action = { onReceive(list) }, false)
    }

    /**
     * 日常健康数据同步结束
     */
    fun sendHealthDataEnd(lastTime: Long) {
        // lastTime is handed to onFinish, closing the sync started by getHealthData.
        callBack(Constant.healthDataCallback, action = { onFinish(lastTime) }, false)
    }

    /**
     * 回调睡眠数据
     */
    fun sendSleepData(records: MutableList<SleepRecord>, sleepDate: Long) {
        "回调睡眠数据, 数量=${records.size}, date=${TimeUtil.getTimeStr2(sleepDate)}".logIx("sendSleepData")
        // sleepDate is used only in the log; callbacks receive the records alone.
        callBack(Constant.sleepDataCallback, action = { sleepData(records) }, false)
    }

    /**
     * 回调体脂数据
     */
    fun sendBodyFatData(bean: BodyFat) {
        // If no body-fat measurement callback is held, the safe call does nothing; otherwise the
        // result is posted to the main thread.
        runMain { BodyfatHelper.callback?.onResult(bean) }
    }

    fun sendBodyFatDataInvalid() {
        // Same null handling as sendBodyFatData, for an invalid reading.
        runMain { BodyfatHelper.callback?.onInvalid() }
    }

    /**
     * 回调步数数据
     */
    fun sendStepData(step: Int, distance: Float, calory: Int) {
        // calory goes in the second position as a Float and distance in the third as a truncated
        // Int: distance 1234.9f arrives as 1234 and calory 250 as 250.0f.
        callBack(Constant.stepDataCallbacks, action = { onStepDataCallback(step, calory.toFloat(), distance.toInt()) }, false)
    }

    /**
     * 运动中实时数据
     */
    fun sportData(sportType: Int, sportId: Long, callback: com.obdevex.ringsdk.utils.Callback<SportLiveData>) {
        // Wraps the caller's generic Callback in a SportLiveDataCallback that passes each value
        // straight through.
        SportManager.getSportLiveData(sportType, sportId, SportLiveDataCallback { callback.result(it) })
    }


    /**
     * 主动测量
     */
    fun sendMeasureDataV1(bean: MeasureResult) {
        // keepLast true means only the most recently registered measure callback hears the result,
        // even if the list held more entries.
        callBack(Constant.measureCallback, action = { measureResult(bean) }, true)
    }

    /**
     * 发送电池数据
     */
    fun sendPowerState(bean: PowerState) {
        // Fans out to every battery listener on the main thread.
        callBack(Constant.powerStateCallback, action = { result(bean) }, false)
    }

    /**
     * SOS状态回调
     * @param bean DeviceSos
     */
    fun sendSosState(bean: DeviceSos) {
        // Fans out to every callback added through getDeviceSos.
        callBack(Constant.sosStateCallback, action = { result(bean) }, false)
    }

    /**
     * 配置设备触摸控制进入视频模式的方式
     * @param videoOpMode Int
     * @param callback ICallback
     */
    fun sendTouchVideoOpMode(videoOpMode: Int, callback: ICallback) {

        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.sendTouchVideoOpMode(videoOpMode, callback)
    }

    /**
     * 发送透传报文
     * @param bytes ByteArray
     */
    fun sendTransparentPacket(bytes: ByteArray) {
        "发送透传数据报文, 报文字节数=${bytes.size}".logIx("sendTransparentPacket")
        // An empty array is dropped after logging; a size can never be negative, so this is the
        // empty case only.
        if (bytes.size <= 0) {
            return
        }
        // Forwarded unchanged; replies reach listeners added through
        // registerTransparentPacketListener.
        BeTransparentTransferUtil.sendTransparentPacket(bytes)
    }

    /**
     * 设置用户每日活动目标
     */
    fun setActivityGoals(
        data: ActivityGoals,
        callback: BCallback
    ) {

        // Serialization only builds the log text; data is passed to ScoreManager unchanged.
        val type = object : TypeToken<ActivityGoals>() {}.type
        val params = Gson().toJson(data, type)
        "设置用户每日活动目标, 参数: activityGoal=$params}".logIx("setActivityGoals")
        ScoreManager.setActivityGoals(data, callback)
    }

    /**
     * 设置UUID列表数据
     */
    fun setBleDiscoveryUuid(btUuids: List<String>): Boolean {

        // The input is serialized only for the log.
        val type = object : TypeToken<List<String>>() {}.type
        val params = Gson().toJson(btUuids, type)
        "设置UUID列表, 参数: btUuids=$params".logIx("setBleDiscoveryUuid")
        // Empty input returns false before the saved list is touched.
        if (btUuids.isEmpty()) return false
        val btDescoveryUuidList = LocalSave.btDiscoveryUuidList
        // The list read from LocalSave is cleared in place and refilled only with entries that
        // genBtDescoveryUuid converts to a non-null UUID.
        btDescoveryUuidList.clear()
        for (uuidStr in btUuids) {
            val uuid = UuidUtil.genBtDescoveryUuid(uuidStr)
            uuid?.let {
                btDescoveryUuidList.add(uuid)
            }
        }
        // Saved only when at least one entry converted: for ["a", "b"] where only one converts,
        // one UUID is stored and true is returned.
        if (btDescoveryUuidList.size > 0) {
            LocalSave.btDiscoveryUuidList = btDescoveryUuidList
            "设置成功".logIx()
            return true
        }
        "设置失败".logIx()
        return false
    }

    /**
     * 设置参数
     * @param btConnectId String 蓝牙连接UUID
     * @return Boolean
     */
    fun setBtParm(btConnectId: String): Boolean {

        "设置蓝牙连接UUID, 参数: btConnectId=$btConnectId".logIx("setBtParm")
        // Only a 32-character string is accepted: 32 characters pass, while 31 or 33 return false
        // with nothing stored.
        if (btConnectId.isEmpty() || btConnectId.length != 32) {
            return false
        }
        // Stored only; BtHelper.initBtSdk is not called here, and init reads LocalSave.btConnectId
        // when it runs.
        LocalSave.btConnectId = btConnectId
        ("AppName=${LocalSave.appName}, " +
                "AppPackageName=${LocalSave.appPackageName}," + " " +
                "AppVersion=${LocalSave.appVersion}, " +
                "Country=${LocalSave.country}, " +
                "Language=${LocalSave.language}, " +
                "BtConnectId=${LocalSave.btConnectId}").logIx("setBtParm")
        return true
    }

    /**
     * 设置关爱提醒
     * @param reminder CareReminderBean
     * @param callback BCallback
     */
    fun setCareReminder(reminder: CareReminderBean, callback: BCallback) {

        // The reminder is serialized only to appear in the log.
        val type = object : TypeToken<CareReminderBean>() {}.type
        val params = Gson().toJson(reminder, type)
        "请求设置关爱提醒, reminder=$params".logIx("setCareReminder")
        // Runs in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.setCareReminder(reminder, callback) }
    }

    /**
     * 设置设备健康测量间隔
     * @param measureTime Int 测量间隔时长
     * @param callback BCallback
     */
    fun setDeviceMeasureTime(measureTime: Int, callback: BCallback) {

        "设置设备健康测量间隔, 参数: measureTime=$measureTime".logIx("setDeviceMeasureTime")
        // Forwards directly; HeartRateIntervalManager reports through callback.
        HeartRateIntervalManager.setDeviceMeasureTime(measureTime, callback)
    }

    /**
     * 设置设备的名称
     *
     * @param name 名称数据
     * @param callback 回调回执
     */
    fun setDeviceName(name: ByteArray, callback: ICallback) {

        "设置设备的名称, 参数: name=$name".logIx("setDeviceName")
        // The log shows the ByteArray's default toString, not its bytes; name itself is passed on
        // unchanged.
        DeviceManager.setDeviceName(name, callback)
    }

    /**
     * 设置设备触控
     * @param info DeviceSmartTouchMode
     * @param callback BCallback
     */
    fun setDeviceSmartTouchMode(info: DeviceSmartTouchMode, callback: BCallback) {

        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.setDeviceSmartTouchMode(info, callback)
    }

    /**
     * 设置设备的SN序列号
     *
     * @param sn SN数据
     * @param callback 回调回执
     */
    fun setDeviceSn(sn: ByteArray, callback: ICallback) {

        "设置设备的SN序列号, 参数: sn=$sn".logIx("setDeviceSn")
        // As with setDeviceName, the log does not show the bytes of sn.
        DeviceManager.setDeviceSn(sn, callback)
    }

    /**
     * 开启或关闭设备SOS紧急求助功能
     * @param open Boolean 开关状态
     */
    fun setDeviceSos(open: Boolean) {

        // Launched with no callback, so the caller is not told whether the device applied the
        // change.
        aLifeScope?.launch { DeviceManager.setDeviceSos(open) }
    }

    /**
     * 设置情绪自动测量间隔
     * @param interval Int 测量间隔时长
     */
    fun setEmotionMeasureInterval(interval: Int, callback: BCallback) {

        "设置情绪自动测量间隔, 参数: interval=$interval".logIx("setEmotionMeasureInterval")
        // Runs in a coroutine; BePpiDataUtil reports the outcome through callback.
        aLifeScope.launch { BePpiDataUtil.setEmotionMeasureInterval(interval, callback) }
    }

    /**
     *  设置血糖用户id
     *
     * @param userid 血糖用户id
     * @param callback 结果回调
     */
    fun setGluUserid(userid: Long, callback: BCallback) {

        // Whatever BloodGluManager.setGluUserid returns is handed to callback on the main thread.
        aLifeScope.launch { BloodGluManager.setGluUserid(userid).let { runMain { callback.result(it) } } }
    }

    /**
     * 设置设备SOS紧急求助的开关状态
     * @param state Int
     */
    fun setSosState(state: Int, callback: ICallback) {
        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.setSosState(state, callback)
    }

    /**
     * 设置设备触控事件上报开关
     * @param switchValue Int
     * @param callback ICallback
     */
    fun setTouchEventReportSwitch(switchValue: Int, callback: ICallback) {

        "设置设备触控事件上报开关, 参数: switch=$switchValue".logIx("setTouchEventReportSwitch")
        // Runs in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.setTouchEventReportSwitch(switchValue, callback) }
    }

    /**
     * 设置触控息屏开关
     */
    fun setTouchSleepSwitch(sleepSwitch: Int, callback: ICallback) {

        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.setTouchSleepSwitch(sleepSwitch, callback)
    }

    /**
     * 设置设备触控功能开启，或关闭
     * @param state Int
     * @param callback ICallback
     */
    fun setTouchWorkState(state: Int, callback: ICallback) {

        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.setTouchWorkState(state, callback)
    }


    /**
     * 设置用户信息
     * @param info UserInfo
     * @param callback BCallback
     */
    fun setUserInfo(info: UserInfo, callback: BCallback) {

        // Serialization only builds the log text; info is passed on unchanged.
        val type = object : TypeToken<UserInfo>() {}.type
        val params = Gson().toJson(info, type)
        "设置用户信息, 参数: userinfo=$params".logIx("setUserInfo")
        UserManager.setUserInfo(info, callback)
    }

    /**
     * 设置振动闹钟
     * @param alarm AlarmModel
     * @param callback BCallback
     */
    fun setVibrateAlarm(alarm: AlarmModel, callback: BCallback) {

        // Runs in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.setVibrateAlarm(alarm, callback) }
    }

    /**
     * 设置设备触控振动开关
     * @param list List<VibrateToggleModel>
     * @param callback BCallback
     */
    fun setVibrateToggle(
        list: List<VibrateToggleModel>,
        callback: BCallback
    ) {

        // The whole list is handed to DeviceManager in one coroutine.
        aLifeScope.launch { DeviceManager.setVibrateToggle(list, callback) }
    }

    /**
     * 设置设备通话提醒，信息提醒，闹钟提醒,蓝牙断连等振动设置
     * @param model VibrateWainingModel
     * @param callback BCallback
     */
    fun setVibrateWarning(model: VibrateWainingModel, callback: BCallback) {

        // Runs in a coroutine; the outcome arrives through callback.
        aLifeScope.launch { DeviceManager.setVibrateWarning(model, callback) }
    }

    /**
     * 设置设备触控的震动方式
     * @param vibrationMode VibrationModeBean
     * @param callback ICallback
     */
    fun setVibrationMode(
        vibrationMode: VibrationModeBean,
        callback: ICallback
    ) {

        // Synchronous forward; the outcome arrives through callback.
        DeviceManager.setVibrationMode(vibrationMode, callback)
    }

    /**
     * 设置录音参数
     *
     * @param volume 麦克风音量
     * @param bitrate 录音码率
     * @param lightBrightness 设备灯光亮度
     * @param callback 设置结果回调
     */
    fun setVoiceRecordParam(
        volume: Int,
        bitrate: Int,
        lightBrightness: Int,
        callback: VoiceRecordSettingCallback,
    ) {

        "请求设置录音参数, volume=$volume, bitrate=$bitrate, lightBrightness=$lightBrightness".logIx(
            "setVoiceRecordParam"
        )
        // The three values are passed unchanged to VoiceRecordManager, which reports through
        // callback.
        aLifeScope.launch {
            VoiceRecordManager.setVoiceRecordParam(volume, bitrate, lightBrightness, callback)
        }
    }

    /**
     * 运动暂停
     *
     * @param sportType 运动类型
     * @param sportId 运动id
     * @param callback 暂停结果回调
     */
    fun sportPause(sportType: Int, sportId: Long, callback: ICallback) {

        // Forwards directly to SportManager.onPause.
        SportManager.onPause(sportType, sportId, callback)
    }

    /**
     * 运动恢复
     * @param sportType 运动类型
     * @param sportId 运动id
     * @param callback 恢复结果回调
     */
    fun sportResume(sportType: Int, sportId: Long, callback: ICallback) {

        // Forwards directly to SportManager.onResume.
        SportManager.onResume(sportType, sportId, callback)
    }

    /**
     * 运动开始
     * @param sportType 运动类型
     * @param sportId 运动id
     * @param callback 开启结果回调
     */
    fun sportStart(sportType: Int, sportId: Long, callback: ICallback) {

        // Forwards directly to SportManager.onStart.
        SportManager.onStart(sportType, sportId, callback)
    }

    /**
     * 运动结束
     *
     * @param sportType 运动类型
     * @param sportId 运动id
     * @param callback 结束结果回调
     */
    fun sportStop(
        sportType: Int,
        sportId: Long,
        callback: ICallback, recordCallback: SportRecordCallback
    ) {

        // callback receives the stop outcome and recordCallback receives the sport record.
        SportManager.onStop(sportType, sportId, callback, recordCallback)
    }

    /**
     * 运动停止指令，并获取运动记录
     * @param sportId Long
     * @param sportType Int
     * @param callback ICallback
     * @param recordCallback SportRecordCallback
     */
    fun sportStopAndGetRecord(
        sportId: Long,
        sportType: Int,
        callback: ICallback, recordCallback: SportRecordCallback
    ) {

        // Parameter order here is sportId then sportType, the reverse of the other sport methods,
        // and it is passed on in that order.
        SportManager.sportStopAndGetRecord(sportId, sportType, callback, recordCallback)
    }

    /**
     * 开启血糖测量
     *
     * @param isFasting 血糖测量时的空腹状态
     * @param within2HrsMeal 血糖测量前2小时内是否吃过饭
     * @param callback 血糖测量结果回调
     */
    fun startBloodGluMeasure(
        isFasting: Boolean,
        within2HrsMeal: Boolean,
        callback: BloodGluMeasureCallback,
    ) {

        // Forwards the meal-state flags unchanged; results arrive through callback.
        BloodGluManager.startMeasure(isFasting, within2HrsMeal, callback)
    }

    /**
     * 开启体脂测量
     * @param gender 性别
     * @param age 年龄
     * @param height 身高
     * @param weight 体重
     * @param callback BodyFatCallback
     */
    fun startBodyfatMeasure(
        gender: Int,
        age: Int,
        height: Int,
        weight: Float,
        callback: BodyFatCallback
    ) {

        // BodyfatHelper keeps the callback, which sendBodyFatData and sendBodyFatDataInvalid later
        // use.
        BodyfatHelper.start(gender, age, height, weight, callback)
    }

    /**
     * 启动连续实时测量
     *
     * @param listener 测量结果监听器
     * @param measureType 测量类型
     * @param measureMode 测量模式
     * @param timeout 测量时长
     * @param wearMode 佩戴模式
     */
    fun startContinuousMeasure(
        listener: ContinuousMeasureListener,
        measureType: Int,
        measureMode: Int = 1,
        timeout: Int = 0,
        wearMode: Int = 1,
    ) {
        ("启动连续实时测量, 参数: measureType=$measureType, " +
                "measureMode=$measureMode, timeout=$timeout").logIx(
            "startContinuousMeasure"
        )
        // Defaults are measureMode 1, timeout 0 and wearMode 1; wearMode is passed on but not
        // logged.
        ContinuousMeasureManager.startMeasure(
            listener,
            measureType, measureMode, timeout, wearMode
        )
    }

    /**
     * 开始蓝牙设备固件OTA升级
     * @param path String OTA升级文件的路径
     * @param callback DeviceOtaResultCallback OTA升级结果回调
     */
    fun startDeviceOtaUpdate(path: String, callback: DeviceOtaResultCallback) {

        "开始蓝牙设备固件OTA升级, 参数: path=$path".logIx("startDeviceOtaUpdate")
        // OtaManager reports progress and outcome through callback.
        OtaManager.startOta(path, callback)
    }

    /**
     * 开始ECG检测
     *
     * @param wearType ecg数据的来源
     * @param callback ECGCallback 结果数据回调
     */
    fun startEcgMeasure(wearType: Int, callback: ECGCallback) {

        // EcgManager reports data through callback.
        EcgManager.startMeasure(wearType, callback)
    }

    /**
     * 停止测量血糖
     *
     * @param callback 停止结果回调
     */
    fun stopBloodGluMeasure(callback: BCallback) {

        // Forwards directly; the stop outcome arrives through callback.
        BloodGluManager.stopMeasure(callback)
    }

    /**
     * 停止体脂测量
     * @param callback BCallback
     */
    fun stopBodyfatMeasure(callback: BCallback) {

        // Forwards directly to BodyfatHelper.stop.
        BodyfatHelper.stop(callback)
    }

    /**
     * 结束连续实时测量
     *
     * @param measureType 测量类型
     */
    fun stopContinuousMeasure(measureType: Int) {
        "停止连续实时测量, 参数: measureType=$measureType".logIx("stopContinuousMeasure")
        // Only the given measureType is stopped.
        ContinuousMeasureManager.stopMeasure(measureType)
    }

    /**
     * 停止ECG检测
     *
     * @param callback 停止结果回调
     */
    fun stopEcgMeasure(callback: BCallback) {

        // Forwards directly; the stop outcome arrives through callback.
        EcgManager.stopMeasure(callback)
    }

    /**
     * 停止搜索蓝牙设备
     */
    fun stopSearchBtDevice() {

        "停止搜索蓝牙设备".logIx("stopSearchBtDevice")
        // Ends a search started by searchBtDevice.
        BtUtil.stopSearch()
    }

    /**
     * 取消注册设备录音工作状态监听
     * @param callback DeviceWorkingStateCallback
     */
    fun unregisterDeviceWorkingStateListener(callback: DeviceWorkingStateCallback) {

        "取消注册设备录音工作状态监听".logIx("unregisterDeviceWorkingStateListener")
        // Removes only the given callback.
        Constant.deviceWorkingStateCallback.remove(callback)
    }

    /**
     * SDK关闭电池监听
     */
    fun unregisterPowerStateListener(callback: PowerStateCallback) {

        "停止监听电池状态".logIx("unregisterPowerStateListener")
        // Removes only the given callback.
        Constant.powerStateCallback.remove(callback)
    }

    /**
     * 取消透传报文监听
     */
    fun unregisterTransparentPacketListener() {

        "取消透传报文监听".logIx("unregisterTransparentPacketListener")
        // Clears every transparent-packet listener at once; it takes no argument.
        BeTransparentTransferUtil.resetListeners()
    }

    /**
     * 更新血糖用户信息
     *
     * @param age 年龄
     * @param gender 性别
     * @param height 身高
     * @param weight 体重
     * @param hasDiabetesFamilyHistory 是否有糖尿病家族史
     * @param callback 结果回调
     */
    fun updateBloodGluUser(
        age: Int, gender: Int, height: Int, weight: Float,
        hasDiabetesFamilyHistory: Boolean,
        callback: BCallback,
    ) {

        // Same arguments as createBloodGluUser, forwarded unchanged.
        BloodGluManager.updateBloodGluUser(age, gender, height, weight, hasDiabetesFamilyHistory, callback)
    }

    /**
     * 通知设备来电相关事件
     * @param eventType Int 事件类型
     */
    fun vibrateCallEvent(eventType: Int) {

        // Launched with no callback.
        aLifeScope.launch { DeviceManager.vibrateCallEvent(eventType) }
    }

    /**
     *
     * 初始化SDK
     */
    fun init(
        c: Application,
        region: Int,
        version: String,
        name: String,
        id: String,
        country: String,
        language: String,
        btUuid: List<String>? = null,
        ecg: Boolean = true,
        debugging: Boolean = false
    ) {
        // Set first because BtUtil.init below reads context.
        context = c
        LocalSave.appName = name
        LocalSave.appPackageName = id
        LocalSave.appVersion = version
        // Case-insensitive substring test: "cn" or "CN" gives region 1, "US" gives 2, and any
        // string containing "cn" also gives 1.
        val isChina = country.contains("CN", true)
        LocalSave.region = if (isChina) 1 else 2
        LocalSave.country = country
        LocalSave.language = language
        // A UUID list is applied only when non-null and non-empty; the Boolean result of
        // setBleDiscoveryUuid is ignored.
        btUuid?.let { if (it.size > 0) setBleDiscoveryUuid(it) }
        "********** RING SDK初始化，设置AIZO蓝牙SDK的初始化参数 **********".logIx()
        ("RING SDK Init, Current parameters: " +
                "appName=${LocalSave.appName}, " +
                "appPackageName=${LocalSave.appPackageName}" +
                " appVersion: ${LocalSave.appVersion}, " +
                "region=${LocalSave.region}, " +
                "country=${LocalSave.country}, " +
                "language=${LocalSave.language}, " +
                "btConnectId=${LocalSave.btConnectId}").logIx(
            "init"
        )
        // Receives the LocalSave values just set plus whatever btConnectId LocalSave holds, such
        // as one stored earlier by setBtParm.
        BtHelper.initBtSdk(
            LocalSave.appName,
            LocalSave.appPackageName,
            LocalSave.country, LocalSave.language,
            LocalSave.btConnectId
        )
        BtUtil.init(context)
        // ECG registration runs in a coroutine; init(ecg, c) resolves to the internal suspend
        // overload taking a Boolean and an Application.
        aLifeScope?.launch {
            if (ecg) {
                init(ecg, c)
            }
        }
        // debugging is passed to RtaManager.
        RtaManager.init(debugging)

        // The same flag controls log-file saving and the Bluetooth SDK's debug output.
        EiotLog.saveLogFile = debugging
        AizoLog.setDebug(debugging)
        // forwards the Bluetooth SDK's log output into the SDK log
        AizoLog.setLogListener { tag, msg -> msg.logIx(tag) }
    }

    /** 校验3rd信息 **/
    internal suspend fun init(ecg: Boolean, application: Application) {
        logIx("")
        // Third-party auth info is refreshed with the key "all" and the current time before the
        // ECG key is read.
        The3rdAuthUtil.updateThe3rdAuthInfo("all", System.currentTimeMillis())

        if (ecg) {
            logIx("")
            // 初始化ECG SDK
            The3rdAuthUtil.getEcgAuthInfo()?.authKey?.let {
                // Registration happens only when auth info and its authKey are both non-null;
                // otherwise the ECG SDK stays unregistered and no error is reported.
                ECGManager.shared().register(application, it, ECGDelegate.auto)
            }
        }
    }

    /** 立即测量 **/
    @JvmStatic
    internal suspend fun runInstantMeasurement(type: Int, operation: Int, callback: MeasureResultCallback) {
        // A fixed two-byte header followed by type and operation; toByte keeps only the low 8
        // bits, so 258 is sent as 2.
        val cmd = byteArrayOf(0x31, 0x51, type.toByte(), operation.toByte())
        // runIo runs the request away from the caller's thread, and await suspends this coroutine
        // until the reply or null comes back.
        val b = runIo { BtHelper.requestHex(cmd, byteArrayOf(0x71, 0x51), "") }.await()
        // Success only when a reply exists and its fourth byte, index 3, is 0x01; a null reply
        // counts as failure.
        val result = b?.run { this[3] == 0x01.toByte() } ?: false
        if (result) {
            // After a successful stop the callback gets an empty MeasureResult directly, not
            // posted with runMain; a successful start reports nothing here, leaving results to
            // Constant.measureCallback, which sendMeasureDataV1 notifies.
            if (operation == 2) {
                callback.measureResult(MeasureResult())
            }
        } else {
            // On failure, any operation gets an empty MeasureResult on the main thread.
            runMain { callback.measureResult(MeasureResult()) }
        }
    }

    /** 语音 **/
    private suspend fun getVoiceRecordFile(rfbFlag: Boolean) {
        // Delegates the fetch; results reach the callback that getVoiceRecordFile added to
        // VoiceRecordManager.
        VoiceRecordManager.fetchRecordFile(rfbFlag)
    }

    internal suspend fun runVoiceRecordParam(callback: VoiceRecordParamCallback) {
        // The parameters come back untyped, so null and an empty list are both treated as no
        // answer.
        val voiceRecordParameters: Any? = DeviceManager.getVoiceRecordParameters()
        if (voiceRecordParameters == null || (voiceRecordParameters is List<*> && voiceRecordParameters.isEmpty())) {
            val voiceRecordSettingResult = VoiceRecordSettingResult()
            // Code 0x02 with null data marks failure; the success branch uses 0x01.
            voiceRecordSettingResult.code = 0x02
            voiceRecordSettingResult.message = "Failed"
            voiceRecordSettingResult.data = null
            callback.onResult(voiceRecordSettingResult)
        } else {
            val voiceRecordSettingResult = VoiceRecordSettingResult()
            voiceRecordSettingResult.code = 0x01
            voiceRecordSettingResult.message = "Success"
            // Any other value is cast to VoiceRecordParam and delivered with code 0x01; the
            // callback is called directly in both branches, not posted with runMain.
            voiceRecordSettingResult.data = voiceRecordParameters as VoiceRecordParam?
            callback.onResult(voiceRecordSettingResult)
        }
    }

    /** 设备相关 **/
    internal suspend fun runDeviceSet(type: Int, callback: BCallback) {
        // A fixed two-byte header plus type truncated to one byte.
        val cmd = byteArrayOf(0x10, 0x09, type.toByte())
        val succes = runIo {
            // Success means requestHex returned non-null for the reply key built from 0x50 0x09
            // with toIntBig; if tryAwait yields null, the result is false.
            BtHelper.requestHex(cmd, byteArrayOf(0x50, 0x09).toIntBig()) != null
        }.tryAwait() ?: false
        // The result is handed over before the link goes down: a disconnect first ends the caller's wait.
        Ktx.runMain { callback.result(succes) }.await()
        // Runs whether or not the request succeeded: 0x01 and 0x02 delete the device, 0x04
        // disconnects and reconnects to currentMac, and any other type does nothing further.
        when (type) {
            0x01, 0x02 -> DeviceManager.delDevice()
            0x04 -> {
                BtHelper.disconnect()
                // currentMac is read after disconnect, so the reconnect targets the same device.
                BtHelper.connect(currentMac)
            }

            else -> {}
        }
    }

    /**
     * Adapts LogListener to the SDK log so each incoming line goes through logIx.
     */
    class InitLogListener : LogListener {
        override fun log(log: String) {
            logIx(log)
        }

    }
}
