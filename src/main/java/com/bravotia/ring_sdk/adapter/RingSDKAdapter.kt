/*
 * Declares the ring device contract as one interface. Commands report back through completion
 * lambdas, mostly wrapped in Result so that a failure carries its exception. Unsolicited device
 * events arrive through nullable function properties that a caller assigns and the implementation
 * invokes. Payloads are loose string-keyed maps rather than typed beans. Only the MAC-taking
 * startScan, requiresPpiRecovery and invalidatePpiTransport have default bodies; every other
 * member must be implemented.
 */
package com.bravotia.ring_sdk.adapter

import android.content.Context

/**
 * Every listener property and connectionState are abstract, so an implementation has to declare
 * storage for each of them, even if it never fires some.
 */
interface RingSDKAdapter {

    // Lifecycle & hardware safety.
    fun initialize(context: Context, region: Int, appId: String, version: String, country: String, language: String, debugging: Boolean, authKey: String)
    /**
     * The completion is a bare Boolean rather than a Result, so a failure reaches the caller only
     * as false, with no cause.
     */
    fun executeOperation(type: Int, completion: (Boolean) -> Unit)

    // Scanning & discovery.
    fun startScan(finderMode: Boolean = false)
    // Scan for a specific MAC; by default the MAC is ignored and the plain scan is used.
    fun startScan(finderMode: Boolean, targetMac: String?) = startScan(finderMode)
    fun stopScan()
    /**
     * The Result<Int?> type allows a successful answer that carries no reading, which is distinct
     * from a failure.
     */
    fun readConnectedRssi(completion: (Result<Int?>) -> Unit)
    fun connect(mac: String)
    /**
     * Like executeOperation, this reports only true or false.
     */
    fun disconnect(completion: (Boolean) -> Unit)
    /**
     * This is synchronous; the sport polling code calls it before each tick and again before
     * delivering each live frame.
     */
    fun isConnected(): Boolean
    /**
     * This is synchronous and returns its outcome directly, with no callback.
     */
    fun clearGhostBond(): Boolean

    // Native SDK connection id and log files.
    fun setBtConnectId(connectId: String): Boolean
    /**
     * This is synchronous; it returns the log file paths as a plain list.
     */
    fun getSDKLogFiles(): List<String>

    // Device provisioning & configuration.
    fun queryRealData(completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * The target device is named by MAC here, unlike unbind, which acts on the current device.
     */
    fun pairDevice(mac: String, completion: (Result<Boolean>) -> Unit)
    fun unbind(completion: (Result<Boolean>) -> Unit)
    fun setUserPrefs(prefs: Map<String, Any?>, completion: (Result<Boolean>) -> Unit)
    fun getUserPrefs(completion: (Result<Map<String, Any?>>) -> Unit)
    fun setDeviceName(name: String, completion: (Result<Boolean>) -> Unit)
    /**
     * This is a synchronous read whose null return is the only signal that no info is available.
     */
    fun getDeviceInfo(): Map<String, Any?>?
    fun getFeatures(completion: (Map<String, Any?>?) -> Unit)
    /**
     * Battery changes can also arrive unprompted through onBatteryUpdated.
     */
    fun getBattery(completion: (Result<Map<String, Any?>>) -> Unit)

    // Multimedia: audio recording & storage.
    fun startMeasure(type: Int, completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * Use this to stop a measurement and wait for confirmation.
     */
    fun stopMeasure(type: Int, completion: (Result<Boolean>) -> Unit)
    /**
     * This is fire-and-forget: there is no completion, so the caller never learns whether the ring
     * accepted the stop.
     */
    fun sendStopMeasureCommand(type: Int)
    /**
     * A successful Result may hold a null path.
     */
    fun convertOpusToOgg(filePath: String, completion: (Result<String?>) -> Unit)
    // Decodes an Opus file to PCM and returns the output path.
    fun decodeOpusToPcm(filePath: String, completion: (Result<String?>) -> Unit)
    fun clearAudioCache(completion: (Result<Boolean>) -> Unit)
    /**
     * All three settings travel as bare Ints in one call, so a caller changing one of them must
     * resend the other two.
     */
    fun setRecordParams(bitrate: Int, volume: Int, light: Int, completion: (Result<Boolean>) -> Unit)
    fun getRecordParams(completion: (Result<Map<String, Any?>>) -> Unit)
    fun queryAudioStorageStatus(type: Int, completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * The continueSync flag is passed straight through.
     */
    fun fetchAudioFiles(continueSync: Boolean, completion: (Result<Boolean>) -> Unit)
    fun getAudioFileList(completion: (Result<List<Map<String, Any?>>>) -> Unit)

    // Vibration & haptic triggers.
    fun testVibration(type: Int, completion: (Result<Boolean>) -> Unit)
    fun setVibrationConfig(config: Map<String, Any?>, completion: (Result<Boolean>) -> Unit)
    /**
     * Configurations are read per index and come back as a list of maps.
     */
    fun getVibrationConfig(index: Int, completion: (Result<List<Map<String, Any?>>>) -> Unit)
    fun setVibrationSwitches(switches: List<Map<String, Any?>>, completion: (Result<Boolean>) -> Unit)
    fun getVibrationSwitches(completion: (Result<List<Map<String, Any?>>>) -> Unit)

    // Physiological data extraction & diagnostics.
    fun fetchHealthData(timestamp: Long, completion: (Result<List<Map<String, Any?>>>) -> Unit)
    /**
     * The time filter is a Long timestamp, whereas fetchEmotionHistory takes separate year, month
     * and day values.
     */
    fun fetchSleepData(timestamp: Long, completion: (Result<Map<String, Any?>>) -> Unit)
    fun calculateHealthScore(args: Map<String, Any?>, completion: (Result<Map<String, Any?>>) -> Unit)

    // Scheduling, alarms & notifications.
    fun setAlarm(alarm: Map<String, Any?>, completion: (Result<Boolean>) -> Unit)
    fun getAlarms(completion: (Result<List<Map<String, Any?>>>) -> Unit)
    /**
     * Alarms are addressed by index, both here and in enableAlarm.
     */
    fun deleteAlarm(index: Int, completion: (Result<Boolean>) -> Unit)
    fun enableAlarm(index: Int, enabled: Boolean, completion: (Result<Boolean>) -> Unit)
    fun getNotificationRecords(completion: (Result<List<Map<String, Any?>>>) -> Unit)
    fun getMeasureInterval(completion: (Result<Map<String, Any?>>) -> Unit)
    fun setMeasureInterval(minutes: Int, completion: (Result<Boolean>) -> Unit)
    fun setHealthWarning(setting: Map<String, Any?>, completion: (Result<Boolean>) -> Unit)
    /**
     * A null type together with the all flag lets one call span several warning kinds; how they
     * combine is up to the implementation.
     */
    fun getHealthWarnings(
        type: Int?,
        all: Boolean,
        completion: (Result<List<Map<String, Any?>>>) -> Unit
    )

    // Continuous emotion monitoring.
    fun getEmotionInterval(completion: (Result<Map<String, Any?>>) -> Unit)
    fun setEmotionInterval(minutes: Int, completion: (Result<Boolean>) -> Unit)
    fun queryEmotionMeasureStatus(completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * The date is passed as three separate Ints, not as a timestamp.
     */
    fun fetchEmotionHistory(
        year: Int,
        month: Int,
        day: Int,
        completion: (Result<List<Map<String, Any?>>>) -> Unit
    )
    // Whether emotion features are authorized.
    fun checkEmotionAuthority(completion: (Result<Boolean>) -> Unit)
    // On-demand emotion PPI measurement.
    fun startEmotionMeasurement(
        args: Map<String, Any?>,
        completion: (Result<Map<String, Any?>>) -> Unit
    )
    fun stopEmotionMeasurement(completion: (Result<Boolean>) -> Unit)
    /**
     * This analyses PPI samples the caller already holds, given as a list of maps.
     */
    fun analyzeEmotionFromPpi(
        rawData: List<Map<String, Any?>>,
        completion: (Result<Map<String, Any?>>) -> Unit
    )

    // Native hardware sports & tracking.
    fun queryOngoingSport(completion: (Result<Map<String, Any?>>) -> Unit)
    // Fast variant of [queryOngoingSport].
    fun queryOngoingSportFast(completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * In the Android adapter, success completes with status "started" and sportID as a decimal
     * string, after which 1 Hz polling pushes frames through onSportRealTimeData.
     */
    fun startSport(type: Int, completion: (Result<Map<String, Any?>>) -> Unit)
    fun pauseSport(completion: (Result<Boolean>) -> Unit)
    fun resumeSport(completion: (Result<Boolean>) -> Unit)
    /**
     * This reports only the stop acknowledgement; the Android adapter passes a listener that
     * discards any record sent with the stop.
     */
    fun stopSport(completion: (Result<Boolean>) -> Unit)
    fun abandonSport(completion: (Result<Boolean>) -> Unit)
    /**
     * This completes only after both the stop acknowledgement and the sport record have arrived,
     * then yields a map.
     */
    fun stopAndGetRecordSport(completion: (Result<Map<String, Any?>>) -> Unit)
    /**
     * This is the path through which sport records are read back.
     */
    fun syncSportData(completion: (Result<Map<String, Any?>>) -> Unit)
    fun getSOSState(completion: (Result<Map<String, Any?>>) -> Unit)
    fun setSOSState(enabled: Boolean, completion: (Result<Boolean>) -> Unit)

    // Touch interaction commands.
    fun getTouchEventReporting(completion: (Result<Boolean>) -> Unit)
    fun setTouchEventReporting(enabled: Boolean, completion: (Result<Boolean>) -> Unit)
    fun getTouchSleepStatus(completion: (Result<Boolean>) -> Unit)
    fun setTouchSleepStatus(enabled: Boolean, completion: (Result<Boolean>) -> Unit)
    fun getTouchState(completion: (Result<Map<String, Any?>>) -> Unit)
    fun setTouchState(state: Map<String, Any?>, completion: (Result<Boolean>) -> Unit)
    /**
     * The sensitivity mode is a String, and setTouchSensitivity takes the same string form back.
     */
    fun getTouchSensitivity(completion: (Result<String>) -> Unit)
    fun setTouchSensitivity(
        mode: String,
        completion: (Result<Boolean>) -> Unit
    )
    /**
     * The working state is exchanged as a String in both directions.
     */
    fun getTouchWorkingState(completion: (Result<String>) -> Unit)
    fun setTouchWorkingState(state: String, completion: (Result<Boolean>) -> Unit)

    // Asynchronous device callback dispatchers.
    var onScanResult: ((List<Map<String, Any?>>) -> Unit)?
    var onConnectionStateChanged: ((Map<String, Any?>) -> Unit)?
    var onMeasureResult: ((Map<String, Any?>) -> Unit)?
    var onBatteryUpdated: ((Map<String, Any?>) -> Unit)?
    var onSportRealTimeData: ((Map<String, Any?>) -> Unit)?
    // Live emotion frames from continuous monitoring.
    var onEmotionRealTimeData: ((Map<String, Any?>) -> Unit)?
    var onSOSAlert: ((Map<String, Any?>) -> Unit)?
    var onTouchEvent: ((Map<String, Any?>) -> Unit)?
    var onDeviceFeaturesChanged: ((Map<String, Any?>) -> Unit)?
    var onAudioReceiveProgress: ((Map<String, Any?>) -> Unit)?
    var onAudioReceiveCompletion: ((Map<String, Any?>) -> Unit)?
    var onAudioRecordStatus: ((Map<String, Any?>) -> Unit)?
    var onLogMessage: ((String, String) -> Unit)?

    // Explicit PPI recovery is not required unless an implementation says so.
    val requiresPpiRecovery: Boolean get() = false

    /** Invalidates the PPI transport; a no-op by default. */
    fun invalidatePpiTransport() {}

    // Current connection state.
    val connectionState: Map<String, Any?>

}
