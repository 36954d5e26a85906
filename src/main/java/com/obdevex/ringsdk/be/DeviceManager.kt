/*
 * Singleton front end for one connected BLE device. It forwards connection and callback
 * registration to BtHelper. Callback-style getters and setters launch request tasks on aLifeScope,
 * while suspend variants await raw replies through Ktx.runIo and decode the bytes themselves. The
 * receive methods parse packets the device pushes, then either cache the result in watchAbout,
 * deviceConfig or wachStatus or forward it to ServiceSdkCommandV2. watchAbout is only filled once
 * a device-info reply has arrived, so getFirmwareParams and reportDeviceActivate depend on
 * getDeviceInfo having completed after notifyBoundDevice or handleConnectResult.
 */
package com.obdevex.ringsdk.be

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.macToDevice
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntBigEndian
import com.obdevex.aizo.ext.toIntSmallEndian
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.battery.PowerState
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.bean.DeviceSwitchConfig
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.OptionItem
import com.obdevex.ringsdk.bean.VibrationModeBean
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.bean.WatchConfigBean
import com.obdevex.ringsdk.bean.WatchStatusBean
import com.obdevex.ringsdk.bean.device.DeviceWorkingState
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordParam
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.DeviceSmartTouchModeCallback
import com.obdevex.ringsdk.callback.DeviceStorageStateCallback
import com.obdevex.ringsdk.callback.ICallback
import com.obdevex.ringsdk.callback.VibrationModeCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.core.readWatchAbout
import com.obdevex.ringsdk.be.core.readWatchConfig
import com.obdevex.ringsdk.be.core.readWatchStatus
import com.obdevex.ringsdk.bean.AlarmModel
import com.obdevex.ringsdk.bean.VibrateToggleModel
import com.obdevex.ringsdk.bean.VibrateWainingModel
import com.obdevex.ringsdk.bean.care.CareReminderBean
import com.obdevex.ringsdk.callback.VibrateAlarmsCallback
import com.obdevex.ringsdk.callback.VibrateToggleCallback
import com.obdevex.ringsdk.callback.VibrateWainingDataCallback
import com.obdevex.ringsdk.healthDataSyncTask
import com.obdevex.ringsdk.runTouchEventReportSwitch
import com.obdevex.ringsdk.runVibrateAlarm
import com.obdevex.ringsdk.runVibrateToggle
import com.obdevex.ringsdk.runVibrateWaining
import com.obdevex.ringsdk.util.ActivateManager
import com.obdevex.ringsdk.util.TimeUtil
import com.obdevex.ringsdk.vibrate.VibrateManager
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay

object DeviceManager : BaseManager() {

    val mac by lazy {
        "00:00:5E:00:53:01"
    }

    var sosState: Int = -1

    /**
     * 设备配置
     */
    var deviceConfig: WatchConfigBean? = null

    /**
     * 设备关于
     */
    var watchAbout: WatchAboutBean? = null

    /**
     * 设备实时状态
     */
    var wachStatus: WatchStatusBean? = null

    /**
     * 切换发起的获取的数据
     */
    var watchSwitchLive: DeviceSwitchConfig? = null

    fun addCallback(callback: AizoDeviceConnectCallback) {
        BtHelper.addCallback(callback)
    }

    fun connect(m: String) {
        BtHelper.connect(m)
    }

    /**
     * The bond removal runs inside runCatching, so an exception from the MAC lookup or unbonding
     * is only logged. The disconnect step below still runs, and it runs only while a link is up.
     */
    fun delDevice() {
        runCatching {
            "删除已绑定的设备".logIx()
            getCurrentMac().macToDevice()?.removeBond2()
        }.exceptionOrNull()?.logIx()
        if (BtHelper.isConnect()) {
            "断开当前蓝牙连接".logIx()
            BtHelper.disconnect()
        }
    }

    fun disconnect() {
        BtHelper.disconnect()
    }

    fun getDeviceInfo() {
        aLifeScope.launch(GetDeviceInfo())
    }

    fun getDeviceSmartTouchMode(callback: DeviceSmartTouchModeCallback) {
        aLifeScope?.launch(GetDeviceSmartTouchMode(callback))
    }

    fun getDeviceStorageState(type: Int, callback: DeviceStorageStateCallback) {
        aLifeScope.launch(GetDeviceStorageState(callback, type))
    }

    /**
     * Returns a snapshot of the cached watchAbout. Any field that is absent, including every field
     * when no device-info packet has been parsed yet, becomes an empty string rather than null.
     */
    fun getFirmwareParams(): FirmwareParams {
        return FirmwareParams(
            watchAbout?.terminalPlatform ?: "",
            watchAbout?.customerCode ?: "",
            watchAbout?.hwModel ?: "",
            watchAbout?.sfVersion ?: "",
            watchAbout?.resVersion ?: "",
            watchAbout?.batteryModel ?: "",
            watchAbout?.serialNumber ?: "",
            watchAbout?.reserved ?: ""
        )
    }

    /**
     * Yields three states from the reply's third byte: 1 if that byte is 1, 0 for any other value,
     * and 2 when no reply came or it is shorter than 3 bytes. For example, reply bytes [x, y,
     * 0x01] give 1, and a 2-byte reply gives 2.
     */
    suspend fun getTouchEventReportSwitch(): Int {
        val bytes = Ktx.runIo(GetTouchEventReportSwitchResult()).await()
        if (bytes == null || bytes.size < 3) return 2
        return if (bytes[2].toInt() == 1) 1 else 0
    }

    fun getTouchSleepSwitch(callback: ICallback) {
        aLifeScope.launch(GetTouchSleepSwitch(callback))
    }

    fun getTouchVideoOpMode(callback: ICallback) {
        aLifeScope.launch(GetTouchVideoOpMode(callback))
    }

    fun getTouchWorkState(callback: ICallback) {
        aLifeScope.launch(GetTouchWorkState(callback))
    }

    fun getVibrationMode(mode: Int, callback: VibrationModeCallback) {
        aLifeScope.launch(GetVibrationMode(mode, callback))
    }

    suspend fun getVoiceRecordParameters(): VoiceRecordParam? {
        val bytes = Ktx.runIo(GetVoiceRecordParametersResult()).await()
        if (bytes == null || bytes.isEmpty()) return null
        if (bytes.size < 6) return null
        // Piece sizes follow the packet layout: a 2-byte head, then volume (1), bitrate (2), a
        // bitrate count (1 byte at offset 5), the count times 2 bytes of allowed bitrates, and
        // brightness (1). A count byte of 2 makes the fifth piece 4 bytes long.
        val subSize: Array<Int> = arrayOf(2, 1, 2, 1, bytes[5] * 2, 1)
        val list = bytes.split(subSize.toIntArray())
        // The size checks here and on list[4] cover packets shorter than the count byte implies.
        // Brightness is optional and defaults to 0 when the trailing byte is missing.
        if (list.size < 5) return null
        val volume = list[1].toIntSmallEndian()
        val bitrate = list[2].toIntSmallEndian()
        val bitrateCount = list[3].toIntSmallEndian()
        val lightBrightness = list.getOrNull(5)?.toIntSmallEndian() ?: 0
        if (list[4].size < bitrateCount * 2) {
            "允许的码率字节长度不足，丢弃报文".logBx()
            return null
        }
        val options = mutableListOf<OptionItem>()
        // Each allowed bitrate is read as a little-endian pair at offset it*2 of list[4]. With
        // list[4] = [0x40, 0x1F, 0x80, 0x3E], this yields 0x1F40 = 8000 and 0x3E80 = 16000, each
        // wrapped in an OptionItem with an empty label.
        repeat(bitrateCount) {
            options.add(OptionItem("", ByteArray(2).apply {
                System.arraycopy(
                    list[4],
                    it * 2,
                    this,
                    0,
                    2
                )
            }.toIntSmallEndian()))
        }
        return VoiceRecordParam(volume, bitrate, options, lightBrightness)
    }

    fun getSosState(callback: ICallback) {
        aLifeScope.launch(GetSosState(callback))
    }

    fun setSosState(state: Int, callback: ICallback) {
        aLifeScope.launch(SetSosState(callback, state))
    }

    fun isConnect(): Boolean {
        return BtHelper.isConnect()
    }

    /**
     * currentDevice is assigned before the callback is invoked and before the info request is
     * sent. The callback always receives true, because nothing is checked against the device at
     * this point.
     */
    fun notifyBoundDevice(deviceName: String = "", deviceMac: String, callback: BCallback) {
        currentDevice = BeDevice().apply {
            mac = deviceMac
            name = deviceName
        }
        callback.result(true)
        getDeviceInfo()
    }


    /**
     * The steps run in this order: forget the device, close aLifeScope, then drop all connection
     * callbacks held by BtHelper.
     */
    fun notifyUnboundDevice() {
        currentDevice = null
        aLifeScope.close()
        BtHelper.cleanCallback()
    }

    /**
     * 收到设备电量状态通知报文（7901）
     */
    fun receiveDeviceBatteryStatusNotifyPkt(bytes: ByteArray) {
        try {
            "收到设备电量状态通知报文（7901）".logBx()
            // Packets shorter than 4 bytes are ignored without any log beyond the receipt line.
            // Any exception raised while splitting or converting is caught and logged, so a bad
            // packet never escapes to the caller.
            if (bytes.size < 4) return
            // Splits into a 2-byte head followed by two single bytes. The fourth byte is passed
            // first and the third byte second as the positional arguments of PowerState.copy.
            val list = bytes.split(intArrayOf(2, 1, 1))
            ServiceSdkCommandV2.sendPowerState(
                PowerState().copy(
                    list[2].toIntBig(), list[1].toIntBig()
                )
            )
        } catch (e: Exception) {
            "设备电量状态通知报文（7901）处理异常".logBx()
        }
    }

    /**
     * 收到设备工作状态通知报文（AA11）
     */
    fun receiveDeviceWorkingStateNotify(bytes: ByteArray?): Int {
        try {
            "收到设备工作状态通知报文（AA11）".logBx()
            if (bytes == null) return 0
            if (bytes.size < 4) return 0
            // The head takes 2 bytes, followed by two single-byte fields and an optional 2-byte
            // big-endian value. When the packet ends after the fourth byte, that third value
            // becomes -1. For example, [h, h, 0x02, 0x01] yields (2, 1, -1).
            val list = bytes.split(intArrayOf(2, 1, 1, 2))
            if (list.size < 3) return 0
            ServiceSdkCommandV2.callbackDeviceWorkingState(
                DeviceWorkingState(
                    list[1].toIntBig(),
                    list[2].toIntBig(),
                    list.getOrNull(3)?.toIntBigEndian() ?: -1,
                )
            )
            return 1
        } catch (e: Exception) {
            "设备工作状态通知报文（AA11）处理异常".logBx()
            return 0
        }
    }

    fun removeCallback(callback: AizoDeviceConnectCallback) {
        BtHelper.removeCallback(callback)
    }

    /**
     * 发送设备电量状态查询报文（3901）
     */
    fun sendDeviceBatteryStatusQueryPkt() {
        "发送设备电量状态查询报文（3901）".logBx()
        BtHelper.requestHex(byteArrayOf(0x39, 0x01))
    }

    /**
     * 发送设备工作状态通知回应
     */
    fun sendDeviceWorkingStateNotifyAck(state: Int) {
        aLifeScope.launch(SendDeviceWorkingStateNotifyAck(state))
    }

    fun sendTouchVideoOpMode(videoOpMode: Int, callback: ICallback) {
        aLifeScope.launch(SendTouchVideoOpMode(callback, videoOpMode))
    }

    fun setDeviceName(name: ByteArray, callback: ICallback) {
        aLifeScope.launch(SetDeviceName(callback, name))
    }

    fun setDeviceSmartTouchMode(info: DeviceSmartTouchMode, callback: BCallback) {
        aLifeScope.launch(SetDeviceSmartTouchMode(info, callback))
    }

    fun setDeviceSn(sn: ByteArray, callback: ICallback) {
        aLifeScope.launch(SetDeviceSn(callback, sn))
    }

    /**
     * Unlike the getter above, a missing or short reply maps to 0 here, the same value as a non-1
     * status.
     */
    suspend fun setTouchEventReportSwitch(i: Int): Int {
        val bytes = Ktx.runIo(SetTouchEventReportSwitchResult(i)).await()
        if (bytes == null || bytes.size < 3) return 0
        return if (bytes[2].toInt() == 1) 1 else 0
    }

    fun setTouchSleepSwitch(state: Int, callback: ICallback) {
        aLifeScope.launch(SetTouchSleepSwitch(callback, state))
    }

    fun setTouchWorkState(state: Int, callback: ICallback) {
        aLifeScope.launch(SetTouchWorkState(callback, state))
    }

    fun setVibrationMode(mode: VibrationModeBean, callback: ICallback) {
        aLifeScope.launch(SetVibrationMode(callback, mode))
    }

    /**
     * 设置录音参数，返回 1：成功，2：失败或超时
     */
    suspend fun setVoiceRecordParameters(volume: Int, bitrate: Int, lightBrightness: Int): Int {
        val bytes = Ktx.runIo(SetVoiceRecordParametersResult(volume, bitrate, lightBrightness)).await()
        if (bytes == null || bytes.size < 3) return 2
        return if (bytes[2].toInt() == 1) 1 else 2
    }

    /**
     * 振动体验（测试振动等），回调设备是否回复成功
     */
    suspend fun callVibrationExperience(type: Int, callback: BCallback) {
        val b = VibrateManager.sendExperience(type)
        runMain { callback.result(b) }
    }

    /**
     * 发起连接后等待连接成功，然后查询设备信息与电量
     */
    suspend fun handleConnectResult() {
        // Polls the link state every 200 ms. If BtHelper.BT_RESPONSE_WAIT_TIME passes without a
        // connection, it logs and returns without sending either query. With a limit of 1000 ms,
        // that is roughly five polls before giving up.
        val start = System.currentTimeMillis()
        while (!BtHelper.isConnect()) {
            if (System.currentTimeMillis() - start > BtHelper.BT_RESPONSE_WAIT_TIME) {
                "等待连接超时".logIx("handleConnectResult")
                return
            }
            delay(200)
        }
        // Device info is requested before the battery query, and both are sent only after
        // isConnect reports true.
        getDeviceInfo()
        sendDeviceBatteryStatusQueryPkt()
    }

    /**
     * 查询设备状态（38 38 03，回复 78 78 03 更新 wachStatus）
     */
    suspend fun fetchReason() {
        // Fire-and-forget: the 38 38 03 opcode is followed by the current time bytes from
        // AizoComUtil. Nothing is awaited here, and the reply is applied later by
        // receiveDeviceStatePkt.
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x38, 0x38, 0x03), AizoComUtil.getTimeByte()))
    }

    /**
     * 同步日常健康数据
     */
    suspend fun getHealthData(date: Long) {
        // coroutineScope makes this call suspend until healthDataSyncTask and any children it
        // launches have finished.
        coroutineScope { healthDataSyncTask(date) }
    }

    /**
     * 查询电量，回复 7901 由 receiveDeviceBatteryStatusNotifyPkt 处理
     */
    suspend fun getInstantPowerState() {
        sendDeviceBatteryStatusQueryPkt()
    }

    /**
     * 同步某天的睡眠数据：CC 71 + 时间（与 BeDataReceive 收到睡眠日期后的请求相同）
     */
    suspend fun getSleepData(timeInMills: Long) {
        "请求睡眠数据（CC71）".logBx()
        // The request is the CC 71 opcode followed by the time bytes for timeInMills, and the
        // reply is handled elsewhere.
        BtHelper.requestHex(
            ByteUtil.concatAll(byteArrayOf(0xCC.toByte(), 0x71), AizoComUtil.getTimeByte(timeInMills))
        )
    }

    /**
     * Sends exactly the same CC 71 request as getSleepData, as does getSleepTotal below. Neither
     * variant narrows what the device sends back.
     */
    suspend fun getSleepDetail(timeInMills: Long) {
        getSleepData(timeInMills)
    }

    suspend fun getSleepTotal(timeInMills: Long) {
        getSleepData(timeInMills)
    }

    /**
     * 查询当前步数：33 33 + 时间，回复 7373 由 BeDataReceive 处理
     */
    suspend fun getStepData() {
        BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(0x33, 0x33), AizoComUtil.getTimeByte()))
    }

    suspend fun getTouchEventReportSwitch(callback: ICallback) {
        runTouchEventReportSwitch(callback)
    }

    /**
     * Reuses the suspend overload, so the callback receives 1 on confirmed success and 0
     * otherwise.
     */
    suspend fun setTouchEventReportSwitch(i: Int, callback: ICallback) {
        val result = setTouchEventReportSwitch(i)
        runMain { callback.result(result) }
    }

    suspend fun getVibrateAlarm(callback: VibrateAlarmsCallback) {
        runVibrateAlarm(callback)
    }

    suspend fun getVibrateToggle(type: Int, callback: VibrateToggleCallback) {
        runVibrateToggle(callback, type)
    }

    suspend fun getVibrateWaining(type: Int, callback: VibrateWainingDataCallback) {
        runVibrateWaining(callback, type)
    }

    suspend fun setVibrateAlarm(alarm: AlarmModel, callback: BCallback) {
        val b = VibrateManager.setAlarm(alarm)
        runMain { callback.result(b) }
    }

    suspend fun setVibrateToggle(list: List<VibrateToggleModel>, callback: BCallback) {
        val b = VibrateManager.setToggle(list)
        runMain { callback.result(b) }
    }

    suspend fun setVibrateWarning(model: VibrateWainingModel, callback: BCallback) {
        val b = VibrateManager.setWarning(model)
        runMain { callback.result(b) }
    }

    /**
     * 提醒手机做某些操作（拍照，接听/拒接，切歌）的设置：3A 12 类型 → 7A 12 状态
     */
    suspend fun handleDevice(type: Int, callback: BCallback) {
        // Sends 3A 12 with the type in one byte and waits for a reply tagged 0x7A12. The callback
        // gets true only when replyStatus() is 1. Types above 255 are truncated by toByte.
        val ok = requestReply(byteArrayOf(0x3A, 0x12, type.toByte()), 0x7A12).replyStatus() == 1
        runMain { callback.result(ok) }
    }

    suspend fun messageNotifyEvent(callback: BCallback) {
        com.obdevex.ringsdk.messageNotifyEvent(callback)
    }

    suspend fun requestConnectionPriority() {
        com.obdevex.ringsdk.requestConnectionPriority()
    }

    suspend fun setCareReminder(reminder: CareReminderBean, callback: BCallback) {
        com.obdevex.ringsdk.setCareReminder(reminder, callback)
    }

    suspend fun setDeviceSos(open: Boolean) {
        com.obdevex.ringsdk.setDeviceSos(open)
    }

    /**
     * 通知设备来电相关事件
     */
    suspend fun vibrateCallEvent(eventType: Int) {
        VibrateManager.sendCallEvent(eventType)
    }

    /**
     * 设置设备激活状态并上报服务器
     */
    suspend fun reportDeviceActivate() {
        // The state and time are written to LocalSave before uploading. watchAbout must already
        // hold parsed device info, or the non-null assertion throws before the upload.
        LocalSave.deviceActivate.device_activate_state = "1"
        LocalSave.deviceActivate.device_activate_time = TimeUtil.getTimeStr2(System.currentTimeMillis())
        ActivateManager.uploadActivate(watchAbout!!, LocalSave.deviceActivate, ActivateManager.ACTIVATE_TYPE_DEVICE_CMD)
    }

    /**
     * 收到设备信息报文（7878 01）
     */
    suspend fun receiveDeviceInfoPkt(data: ByteArray) {
        // The cached value is replaced only when parsing succeeds, so an unparsable packet leaves
        // the previous watchAbout in place. The same rule applies to deviceConfig and wachStatus
        // below.
        readWatchAbout(data)?.let { watchAbout = it }
    }

    /**
     * 收到设备设置报文（7878 02）
     */
    suspend fun receiveDeviceSettingPkt(data: ByteArray) {
        readWatchConfig(data)?.let { deviceConfig = it }
    }

    /**
     * 收到设备状态报文（7878 03）
     */
    suspend fun receiveDeviceStatePkt(data: ByteArray) {
        readWatchStatus(data)?.let { wachStatus = it }
    }

    /**
     * 收到设备功能配置清单报文（7878 04）
     */
    suspend fun receiveDeviceFunctionListPkt(data: ByteArray) {
        // Unlike the three handlers above, this result is not cached on the object. The parsed
        // configuration is passed straight to ServiceSdkCommandV2.
        ServiceSdkCommandV2.sendDeviceConfig(DeviceConfig.parse(data))
    }

    /**
     * Set by notifyBoundDevice and cleared by notifyUnboundDevice. It is read through
     * getCurrentMac by delDevice when unbonding.
     */
    var currentDevice: BeDevice? = null
}
