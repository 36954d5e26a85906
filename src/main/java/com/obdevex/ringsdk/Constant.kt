/*
 * Holds the SDK's shared constants and global state in one singleton object. The BLE scan UUID
 * list is built from saved strings on first use and falls back to the two built-in discovery
 * UUIDs. Server URLs are rebuilt from SERVER_BASE_URL on every read. The mutable callback lists
 * act as listener registries for the whole SDK. Each INVALID value that has MIN/MAX partners sits
 * below its MIN, so a plain range check rejects it.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.callback.DeviceConfigCallback
import com.obdevex.ringsdk.callback.DeviceSosCallback
import com.obdevex.ringsdk.callback.DeviceWorkingStateCallback
import com.obdevex.ringsdk.callback.EmotionDataCallback
import com.obdevex.ringsdk.callback.EmotionRawDataCallback
import com.obdevex.ringsdk.callback.HealthDataCallback
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.obdevex.ringsdk.callback.SleepDataCallback
import com.obdevex.ringsdk.callback.SleepDetailCallback
import com.obdevex.ringsdk.callback.SleepTotalCallback
import com.obdevex.ringsdk.callback.SmartTouchEventCallback
import com.obdevex.ringsdk.callback.SportRecordCallback
import com.obdevex.ringsdk.callback.StepDataCallback
import com.obdevex.ringsdk.ecg.ECGCallback
import com.obdevex.ringsdk.measure.MeasureResultCallback
import java.util.ArrayList
import java.util.UUID

object Constant {
    // 本地保存的扫描UUID，解析失败的跳过；本地没有则使用默认UUID
    val uuidFindList: List<UUID> by lazy {
        // The lazy block runs once, on first access, so later changes to
        // LocalSave.btDiscoveryUuidList are not seen. An empty saved list is turned into null here
        // so that it takes the BLE_FIND_UUID branch.
        val discovery = LocalSave.btDiscoveryUuidList.ifEmpty { null }
        if (discovery != null) {
            // Strings that fail UUID.fromString drop out silently. If every saved string fails,
            // the result is an empty list rather than the defaults, because only an empty source
            // list triggers the fallback.
            discovery.mapNotNull { runCatching { UUID.fromString(it) }.getOrNull() }
                .toMutableList()
        } else BLE_FIND_UUID
    }

    val DEVICE_TYPE_SMARTWATCH = 1 //表示是智能手表
    val DEVICE_TYPE_ELDERWATCH = 2 //表示是老人机
    val DEVICE_TYPE_SMARTRING = 3 //表示是智能戒指
    val DEVICE_TYPE_BTHUB = 4 //表示蓝牙中心
    /**
     * Single-byte measurement codes 0x01 to 0x0A.
     */
    const val MEASURE_TYPE_HR = 0x01//心率
    const val MEASURE_TYPE_BO = 0x02//血氧
    const val MEASURE_TYPE_BP = 0x03//血压
    const val MEASURE_TYPE_ECG = 0x04 //心电
    const val MEASURE_TYPE_RR = 0x05//呼吸
    const val MEASURE_TYPE_TEMP = 0x06 //体温
    const val MEASURE_TYPE_FAT = 0x07//血脂
    const val MEASURE_TYPE_GLU = 0x08//血糖
    const val MEASURE_TYPE_STRESS = 0x09//压力
    const val MEASURE_TYPE_UV = 0x0A//紫外线
    /**
     * These three codes lie above 0xFF, so they cannot collide with the single-byte codes above.
     */
    const val MEASURE_TYPE_LOVING = 0x10A//关爱模式
    const val MEASURE_TYPE_MOOD = 0x10B//心情
    const val MEASURE_TYPE_PPG_GSENSOR = 0x10C//PPG GSENSOR数据

    /**
     * The getter builds a new list on every read, so a caller may change its copy without
     * affecting other callers or uuidFindList.
     */
    val BLE_FIND_UUID: MutableList<UUID>
        //低功耗扫描设备
        get() {
            val servers: MutableList<UUID> = ArrayList<UUID>()
            // The ring UUID always comes first and the bracelet UUID second. Both are const vals
            // declared at the end of the object and are available here despite that order.
            servers.add(UUID.fromString(BLE_DISCOVERY_UUID_RING))
            servers.add(UUID.fromString(BLE_DISCOVERY_UUID_BRACELET))
            return servers
        }

    //地址统一维护
    const val APP_BASE_URL: String = "https://wear.ringvendor.example:8182/"
    /**
     * When set ("https://host:port/"), every server the SDK calls is reached at this base instead of
     * its own server name (null keeps the names).
     */
    @JvmStatic var SERVER_BASE_URL: String? = null
    /**
     * Built from SERVER_BASE_URL, or APP_BASE_URL while it is unset.
     */
    val EIOT_PAAS_OTA_URL: String get() = (SERVER_BASE_URL ?: APP_BASE_URL) + "ota?type=app"
    /**
     * Both getters re-read SERVER_BASE_URL each time, so setting it later still takes effect. The
     * path is appended with no separator, so a base must end in "/" as APP_BASE_URL does.
     */
    val EIOT_PAAS_OMS_URL: String get() = (SERVER_BASE_URL ?: APP_BASE_URL) + "oms?type=app"

    //结果码
    const val RESULT_CODE_SUCCESS: Int = 0x01
    /**
     * Each RESULT_CODE pairs with the RESULT_MSG beside it, and the codes run consecutively from
     * 0x01 to 0x07.
     */
    const val RESULT_MSG_SUCCESS: String = "Success"

    const val RESULT_CODE_FAILED: Int = 0x02
    const val RESULT_MSG_FAILED: String = "Failed"

    const val RESULT_CODE_UNSUPPORTED: Int = 0x03
    const val RESULT_MSG_UNSUPPORTED: String = "Not supported"

    const val RESULT_CODE_UNAUTHORIZED: Int = 0x04
    const val RESULT_MSG_UNAUTHORIZED: String = "Not authorized"

    const val RESULT_CODE_BUSY: Int = 0x05
    const val RESULT_MSG_BUSY: String = "Device is busy"

    const val RESULT_CODE_NORESPONSE: Int = 0x06
    const val RESULT_MSG_NORESPONSE: String = "Device did not response"

    const val RESULT_CODE_INTRANS: Int = 0x07
    const val RESULT_MSG_INTRANS: String = "In transferring"

    const val FILE_TYPE_DEFAULT: Int = 0x00
    const val FILE_TYPE_AUDIO_OPUS: Int = 0x01


    /**
     * Data kinds 1 to 14 form one consecutive range.
     */
    const val DATA_HEALTH: Int = 1
    const val DATA_SLEEP: Int = 2
    const val DATA_NAP: Int = 3
    const val DATA_GLU: Int = 4
    const val DATA_ECG: Int = 5
    const val DATA_PPI: Int = 6
    const val DATA_SLEEP_RAW: Int = 7

    const val DATA_UV: Int = 8
    const val DATA_BP: Int = 9
    const val DATA_BMI: Int = 10
    const val DATA_HR: Int = 11
    const val DATA_BO: Int = 12
    const val DATA_TEMPERATURE: Int = 13
    const val DATA_STRESS: Int = 14
    /**
     * The three _REAL kinds use a separate range starting at 0xA1.
     */
    const val DATA_LOVING_REAL: Int = 0xA1
    const val DATA_PPI_REAL: Int = 0xA2
    const val DATA_PPG_GSENSOR_REAL: Int = 0xA3

    val LIGHT: Int = 1
    val DEEP: Int = 2
    val AWAKE: Int = 3
    val NOTWEAR: Int = 4
    val EYE: Int = 5
    val POWEROFF: Int = 7
    /**
     * SLEEP_NAP equals LIGHT (both 1), so sleep-type values and sleep-stage values must be read
     * from their own fields, not compared across groups.
     */
    val SLEEP_NIGHT: Int = 0x00
    val SLEEP_NAP: Int = 0x01

    /**
     * For example, INVALID_HR 0 falls below MIN_HR 40 and fails a 40..220 check. INVALID_HR is a
     * var, though, so reassigning it could move it inside the range.
     */
    val MIN_HR = 40
    val MAX_HR = 220
    var INVALID_HR = 0
    val MIN_HRV = 0
    /**
     * HRV uses -1 as its invalid mark because 0 is its valid minimum.
     */
    var INVALID_HRV: Int = -1
    val MAX_HRV = 180

    val MIN_BO = 60
    val MAX_BO = 100
    var INVALID_BO = 0

    val MIN_TP = 26f
    val MAX_TP = 42f
    var INVALID_TP = 0f

    //环境温度
    var INVALID_ENV_TP = -100f
    /**
     * The invalid mark -100 lies below this minimum of -60.
     */
    var MIN_ENV_TP = -60f
    var MAX_ENV_TP = 116f

    val MIN_RESP = 5f
    val MAX_RESP = 44f
    var INVALID_RESP = 0f

    /**
     * These have no MIN/MAX pair, and -1 marks a missing value.
     */
    var INVALID_STEP = -1L
    var INVALID_CALORIE = -1f
    var INVALID_DISTANCE = -1f

    var INVALID_STRESS = -1

    //阈值
    val MIN_STRESS = 1
    val MAX_STRESS = 100

    val MIN_BP_SYSTOLIC = 50f
    val MAX_BP_SYSTOLIC = 220f
    var INVALID_BP_SYSTOLIC = 0f
    val MIN_BP_DIASTOLIC = 20f
    val MAX_BP_DIASTOLIC = 150f
    var INVALID_BP_DIASTOLIC = 0f

    /**
     * Letters repeat across names: D, E and F each appear twice, so a value equal to one of them
     * matches both names.
     */
    const val STR_WATCH = "F" //智能手表
    const val STR_ROUND = "E" //智能圆屏手表
    const val STR_SQUARE = "D"  //智能方屏手表
    const val STR_NOSCREEN = "F"  //智能无屏宝宝表
    const val STR_RING = "D" //智能戒指
    const val STR_BAND = "E" //智能手环
    const val STR_BRACELET = "C" //智能手环
    const val STR_BTHUB = "A" //智能中心

    const val STR_BLE = "31" //表示BLE设备
    const val STR_SPP = "21" //表示SPP设备

    /**
     * Evaluates to 180.
     */
    val SLEEP_THRESHOLD = 6 * 30 //睡眠阈值

    // 关爱提醒类型
    val CARE_REMINDER_BIRTH = 1
    val CARE_REMINDER_ANNIVERSARY = 2
    val CARE_REMINDER_MEDICINE = 0x11
    val CARE_REMINDER_SCHEDULE = 0xA1

    //Repeat 重复
    val CARE_REPEAT_NONE = 0           //不重复
    val CARE_REPEAT_YEAR = 1           //重复年
    val CARE_REPEAT_MONTH = 2          //重复月
    val CARE_REPEAT_WEEK = 3          //重复周
    val CARE_REPEAT_DAYS = 4          //重复天
    val CARE_REPEAT_HOURS = 5         //重复小时

    const val UNIT_METR = 1  // 公制
    const val UNIT_IMPE = 2  // 英制

    /**
     * Long value 20000, the 20 s in milliseconds.
     */
    val PPI_MEASUREMENT_TIME_THRESHOLD = 20 * 1000L // ppi测量时间阈值20s

    /**
     * Each list is a shared registry. Because the fields are vars, replacing a list leaves anyone
     * holding the old reference without later registrations.
     */
    var deviceConfigCallback = mutableListOf<DeviceConfigCallback>()
    var powerStateCallback = mutableListOf<PowerStateCallback>()
    var deviceWorkingStateCallback = mutableListOf<DeviceWorkingStateCallback>()
    var sosStateCallback = mutableListOf<DeviceSosCallback>()

    var healthDataCallback = mutableListOf<HealthDataCallback>()
    var sleepDetailCallback = mutableListOf<SleepDetailCallback>()
    var sleepTotalCallback = mutableListOf<SleepTotalCallback>()
    var sleepDataCallback = mutableListOf<SleepDataCallback>()

    var measureCallback = mutableListOf<MeasureResultCallback>()
    var sportRecordCallback = mutableListOf<SportRecordCallback>()
    var emotionRawDataCallback = mutableListOf<EmotionRawDataCallback>()
    var emotionCallback = mutableListOf<EmotionDataCallback>()
    var stepDataCallbacks = mutableListOf<StepDataCallback>()
    var smartTouchEventCallbacks = mutableListOf<SmartTouchEventCallback>()

    var ecgMeasureCallback = mutableListOf<ECGCallback>()

    const val TIME_LIMIT_EARLIEST = 946656000000L//2000-1-1
    const val TIME_LIMIT_AFTER_TODAY = 2
    const val TIME_LIMIT_BEFORE_TODAY = 30

    /**
     * Both values are 16-bit IDs written in the Bluetooth base UUID form and parsed by
     * BLE_FIND_UUID.
     */
    const val BLE_DISCOVERY_UUID_RING = "0000DF31-0000-1000-8000-00805f9b34fb"
    const val BLE_DISCOVERY_UUID_BRACELET = "0000CF31-0000-1000-8000-00805f9b34fb"
}
