/*
 * Keeps one watch link over BLE or SPP, chosen by workMode. It opens the link through bleDe or
 * sppDe, authenticates with connectAuthIo, syncs device info with synochInfoState, and then sets
 * isConnect. Outgoing commands flow through requestHex into writeHex. writeHex packs them with
 * btPackage, stores a reply key of "hex" plus the hex of the expected reply header in
 * requestCallbackMap, and queues the packet on the UUID's BleCharacteristicWriter or on
 * writeSppChar. Incoming bytes go through sppSendData and deviceSendHexData, which send acks and
 * then either resolve the waiting request or hand the payload to otherHexLis or BeSendData.
 * Blocking requests refuse the main thread and register their coroutine in timeoutList so close()
 * can cancel them, while feature calls are delegated to the helpers in helpList.
 */
package com.obdevex.aizo.commend

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattService
import android.content.Context
import android.os.Handler
import android.os.Looper
import ble.packet.BleCharacteristicWriter
import ble.packet.SendPackage
import ble.packet.StreamPacketWriter
import helper.DiyDialHelper
import helper.NotificationHelper
import app.watch.ReminderHelper
import helper.ServerHelper
import app.watch.StepInfoHelper
import app.watch.WatchFeatureHelper
import app.watch.WeatherHelper
import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.base.LocalSaveInfo
import com.obdevex.aizo.base.TimeZoneManager
import com.obdevex.aizo.ble.callback.ReconnectCallback
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.ext.alogE
import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.ble.lib.BleDevice
import com.obdevex.aizo.ble.lib.SppDevice
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.BleUtil
import com.obdevex.aizo.commend.callback.OnBleRequrestCallback
import com.obdevex.aizo.commend.callback.OnBleRequrestHexListener
import com.obdevex.aizo.commend.callback.OnBtAuthListener
import com.obdevex.aizo.commend.callback.OnBtSynchListener
import com.obdevex.aizo.commend.callback.OnDeviceOtherHexListener
import com.obdevex.aizo.commend.callback.OnOriginalHexListener
import com.obdevex.aizo.core.BtPackage
import com.obdevex.aizo.result.AuthBtResult
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.ext.about
import com.obdevex.aizo.ext.config
import com.obdevex.aizo.ext.getScreen
import com.obdevex.aizo.ext.isJieli
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.status
import com.obdevex.aizo.ext.switch_
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.help.BeSendData
import com.obdevex.aizo.help.DialBeHelp
import com.obdevex.aizo.help.OtaHelp
import com.obdevex.aizo.help.RefreshHelp
import com.obdevex.aizo.sdk.bean.AirQuality
import com.obdevex.aizo.sdk.bean.AlarmClock
import com.obdevex.aizo.sdk.bean.ContactInfo
import com.obdevex.aizo.sdk.bean.DrinkRemind
import com.obdevex.aizo.sdk.bean.HttpRequestParameter
import com.obdevex.aizo.sdk.bean.MedicationRemind
import com.obdevex.aizo.sdk.bean.OtaFileBean
import com.obdevex.aizo.sdk.bean.SitRemind
import com.obdevex.aizo.sdk.bean.SleepDetail
import com.obdevex.aizo.sdk.bean.SleepTotal
import com.obdevex.aizo.sdk.bean.SportDetail
import com.obdevex.aizo.sdk.bean.SportTotal
import com.obdevex.aizo.sdk.bean.StepInfo
import com.obdevex.aizo.sdk.bean.WeatherDaily
import com.obdevex.aizo.sdk.bean.WeatherHourly
import com.obdevex.aizo.sdk.bean.WeatherLive
import com.obdevex.aizo.sdk.callback.AizoBatteryCallback
import com.obdevex.aizo.sdk.callback.AizoBloodOxygenCallback
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.aizo.sdk.callback.AizoEmergencyCallback
import com.obdevex.aizo.sdk.callback.AizoFindPhoneCallback
import com.obdevex.aizo.sdk.callback.AizoHeartRateCallback
import com.obdevex.aizo.sdk.callback.AizoPressureCallback
import com.obdevex.aizo.sdk.callback.AizoResetCallback
import com.obdevex.aizo.sdk.callback.AizoSleepCallback
import com.obdevex.aizo.sdk.callback.AizoSportDataCallback
import com.obdevex.aizo.sdk.callback.AizoStepCallback
import com.obdevex.aizo.sdk.callback.AizoWeatherCallback
import com.obdevex.aizo.sdk.callback.SendDialListener
import com.obdevex.aizo.sdk.exce.AizoCommendException
import com.obdevex.aizo.sdk.listener.AizoSportListener
import com.obdevex.aizo.sdk.listener.OtaListener
import com.obdevex.aizo.sdk.result.DeviceStatus
import com.obdevex.aizo.sdk.result.SwitchConfig
import com.obdevex.aizo.sdk.result.WatchAbout
import com.obdevex.aizo.sdk.result.WatchConfig
import com.obdevex.aizo.watch.JlBtConnecter
import java.io.IOException
import java.util.UUID
import java.util.concurrent.ConcurrentSkipListMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.cancel
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

/**
 * workMode 1 selects BLE and 2 selects SPP. Any other value makes both isBle() and isSpp() false,
 * so connect starts nothing and every write returns null or false. bleServiceUuid is only used
 * when getUUID_SERVICE accepts it.
 */
class AizoBtCommend(
    val mac: String,
    val beDevice: BluetoothDevice? = null,
    val workMode: Int, //连接模式。1，BLE  2，SPP
    val reconnect: Boolean, //是否重连
    val reconnectDelay: Int, //重连延迟
    val compId: String,
    val isSynochInfo: Boolean = true, //是否同步信息
    val needConnectJl: Boolean = false, //是否连接上后自动连接杰里
    val bleServiceUuid: String = "" //BLE服务UUID
) {
    /**
     * SPP写入通道
     */
    internal var writeSppChar: StreamPacketWriter? = null

    /**
     * ble最大包长
     */
    internal val BLE_MTU = 247
    /**
     * spp最大包长
     */
    internal val SPP_MTU = 1024
    /**
     * HEX写入的特征值UUID
     */
    internal val HEX_WRITE_STR = AizoBeConfig.HEX_WRITE.toString()
    /**
     * ACK写入使用的UUID
     */
    private val ACK_WRITE_NOTITY_STR = AizoBeConfig.ACK_WRITE_NOTITY.toString()
    /**
     * 心电HEX写入的特征值UUID
     */
    internal val HEX_WRITE_STR_ECG = AizoBeConfig.HEX_WRITE_ECG.toString()
    /**
     * 心电ACK写入使用的UUID
     */
    private val ACK_WRITE_NOTITY_STR_ECG = AizoBeConfig.ACK_WRITE_NOTITY_ECG.toString()
    /**
     * Main-looper handler that runMainHandler uses to post connection callbacks from background
     * threads.
     */
    private val handler by lazy { Handler(Looper.getMainLooper()) }
    //记录每个通道写入的特征值对象
    private val writeBleCharMap by lazy { ConcurrentSkipListMap<String, BleCharacteristicWriter>() }
    //多次请求，记录请求回调
    private val requestCallbackMap by lazy { ConcurrentSkipListMap<String, OnBleRequrestCallback>() }
    /**
     * Built lazily on first access with the 247-byte BLE MTU, the service from getUUID_SERVICE,
     * one notify UUID and two write UUIDs.
     */
    internal val bleDe by lazy {
        BleDevice(
            mac,
            beDevice,
            BLE_MTU,
            3,
            reconnect,
            reconnectDelay,
            getUUID_SERVICE(),
            AizoBeConfig.BLE_NOTIFY_UUID,
            listOf(AizoBeConfig.BLE_WRITE_UUID, AizoBeConfig.ACK_WRITE_NOTITY_ECG),
        )
    }
    /**
     * Built lazily on first access, using the SPP service UUID and the 1024-byte SPP MTU.
     */
    internal val sppDe by lazy {
        SppDevice(
            mac,
            beDevice,
            AizoBeConfig.SPP_SERVICE_UUID,
            SPP_MTU,
            reconnect,
            reconnectDelay
        )
    }
    /**
     * 协程作用域
     */
    internal val aLifeScope by lazy { ALifeScope() }
    /**
     * HEX数据打包与解析
     */
    internal val btPackage by lazy { BtPackage() }
    /**
     * Becomes true only through setConnectState(true), which connectAuthReport calls after
     * authentication; changing it fires connect or disconnect listeners.
     */
    var isConnect: Boolean = false //是否连接
        private set
    /**
     * connectAuthIo and connectAuthReport treat the value 2 as the state in which authentication
     * may go on; connect() uses 1 to skip starting a second attempt.
     */
    internal var connentState: Int = 0 //0空闲状态、1正在连接状态
    /**
     * Shared between connectAuthIo, which counts failed bind attempts, and requestHexAncs, which
     * reads it in onError.
     */
    internal var authRetryCnt: Int = 0
    /**
     * 设备信息变量
     */
    var switchConfig: SwitchConfig? = null//开关配置
        private set
    /**
     * switchConfig, deviceStatus and watchAbout are filled by steps 1 to 3 of synochInfoState and
     * set back to null by resetDeviceInfo when the link drops.
     */
    var deviceStatus: DeviceStatus? = null//设备实时状态值
        private set
    var watchAbout: WatchAbout? = null//设备的固件版本等型号参数
        private set
    /**
     * Overwritten with the bleVersion of every packet that deviceSendHexData parses successfully.
     */
    var beHexVersion = 1//设备HEX版本号
    /**
     * 断开后置为true
     */
    internal var isDestory = false
    /**
     * 超时取消任务列表
     */
    private val timeoutList by lazy { mutableListOf<CoroutineContext>() }
    /**
     * A single instance that connect() registers with bleDe or sppDe to receive link events.
     */
    private val callBackImpl by lazy { ConnectCallbackImpl(this) }
    /**
     * Holds the defaults used before sync, after a reset, and when sync step 4 gets no config, so
     * watchConfig is never null.
     */
    private val defWatchConfig by lazy { WatchConfig() }
    var watchConfig: WatchConfig = defWatchConfig//设备自定义配置
        private set
    /**
     * Holds [width, height]. refreshData recomputes it from watchAbout after every sync attempt,
     * and it stays [0, 0] until then.
     */
    var screen: IntArray = intArrayOf(0, 0)
        private set
    /**
     * A plain ArrayList, read by index inside posted main-thread blocks, so listeners added or
     * removed during a dispatch change which indexes are visited.
     */
    private val callbackList = ArrayList<AizoDeviceConnectCallback>()
    /**
     * Feature methods look up a helper with filterIsInstance(...).firstOrNull(), and close() calls
     * close2 on each entry in this order.
     */
    private val helpList by lazy {
        mutableListOf<BaseBeHelp>().apply {
            add(BeSendData(this@AizoBtCommend))
            add(DiyDialHelper(this@AizoBtCommend))
            add(DialBeHelp(this@AizoBtCommend))
            add(StepInfoHelper(this@AizoBtCommend))
            add(ReminderHelper(this@AizoBtCommend))
            add(WatchFeatureHelper(this@AizoBtCommend))
            add(NotificationHelper(this@AizoBtCommend))
            add(WeatherHelper(this@AizoBtCommend))
            add(RefreshHelp(this@AizoBtCommend))
            add(OtaHelp(this@AizoBtCommend))
            add(ServerHelper(this@AizoBtCommend))
        }
    }
    /**
     * Gets authStart when connectAuthIo begins and authResult with the status: 1 from
     * connectAuthReport, or the failing status, -1 when there was no reply.
     */
    var onBtAuthListener: OnBtAuthListener? = null
    //同步设备信息结果的监听
    var onBtSynchListener: OnBtSynchListener? = null
    /**
     * When set, replies that match no pending request go here instead of to
     * BeSendData.handlePacket.
     */
    var otherHexLis: OnDeviceOtherHexListener? = null//接收设备发来的业务数据
    /**
     * Receives every incoming frame before parsing, including ones that later fail to parse.
     */
    var originalHexLis: OnOriginalHexListener? = null//监听设备发来的所有原始HEX数据
    /**
     * The listener lists below are only notified through callBack, which drops events while
     * isConnect is false.
     */
    private val heartRateCallback = ArrayList<AizoHeartRateCallback>()//接收心率数据的回调
    private val pressureCallback = ArrayList<AizoPressureCallback>()//接收压力数据的回调
    private val bloodOxygenCallback = ArrayList<AizoBloodOxygenCallback>()//接收血氧数据的回调
    private val sleepCallback = ArrayList<AizoSleepCallback>()//接收睡眠数据的回调
    private val stepCallback = ArrayList<AizoStepCallback>()//接收步数数据的回调
    private val batteryCallback = ArrayList<AizoBatteryCallback>()//接收电量数据的回调
    private val findPhoneCallback = ArrayList<AizoFindPhoneCallback>()//接收查找手机的回调
    private val weatherCallback = ArrayList<AizoWeatherCallback>()//接收实时天气的回调
    private val sportDataCallback = ArrayList<AizoSportDataCallback>()//接收运动数据的回调
    private val resetCallback = ArrayList<AizoResetCallback>()//接收重置设备的回调
    private val emergencyCallback = ArrayList<AizoEmergencyCallback>()//接收紧急信息设备的回调
    var sportListener: AizoSportListener? = null//运动控制的监听
    /**
     * Each bind attempt waits up to 3000 ms, so 10 failed attempts can keep connectAuthIo blocked
     * for about 30 s.
     */
    internal val AUTH_RETRY_MAX = 10

    /**
     * isConnect already starts false, so this setConnectState call fires no disconnect listeners;
     * it only clears the device info.
     */
    init {
        resetDeviceInfo()
        setConnectState(false)
    }


    /**
     * Records the runBlocking context of a blocking request, so cancleCoroutineContext can end the
     * wait when close() runs.
     */
    internal fun addCoroutineContext(cc: CoroutineContext) {
        // Each blocking request adds its context once, and removes it again when it returns.
        synchronized(timeoutList) {
            if (!timeoutList.contains(cc)) {
                timeoutList.add(cc)
            }
        }
    }

    /**
     * Called from the finally block of the blocking requestHex variants, so the entry goes away
     * whether the wait succeeds, times out or fails.
     */
    private fun removeCoroutineContext(cc: CoroutineContext) {
        synchronized(timeoutList) { timeoutList.remove(cc) }
    }

    /**
     * ble初始化
     */
    internal fun addGattHelper(
        gatt: BluetoothGatt,
        gattSer: BluetoothGattService?,
        uuid: UUID
    ) {
        // If the service is null or lacks the characteristic, nothing is registered, and
        // getCharaHelp then returns null for that UUID so writes to it return null. A second call
        // for the same UUID replaces the earlier writer.
        if (gattSer != null) {
            gattSer.getCharacteristic(uuid)?.let {
                alogB("-->addGattHelper:GattSerID:${gattSer.uuid},charaUUID:${uuid}")
                writeBleCharMap[uuid.toString()] = BleCharacteristicWriter(gatt, it)
            }
        }
    }

    /**
     * 增加某条指令匹配的回调
     */
    private fun addRequestCallback(callBackCmd: String, callback: OnBleRequrestCallback?) {
        // Only one pending callback is kept per reply key. A second request waiting for the same
        // header replaces the first, so the first can only finish by timeout. An empty key or a
        // null callback stores nothing.
        removeRequestCallback(callBackCmd)
        if (callback != null && callBackCmd.isNotEmpty()) {
            requestCallbackMap[callBackCmd] = callback
        }
    }

    /**
     * 执行监听回调
     */
    private fun <T> callBack(list: List<T>, action: T.() -> Unit) {
        // Runs the action on each listener through runMain. Events are dropped when there are no
        // listeners or the link is not in the connected state.
        if (isConnect && list.isNotEmpty()) {
            runMain(CallBackLoop(list, this, action))
        }
    }

    /**
     * Cancelling a context can throw, and such failures are ignored so that every recorded context
     * still gets its turn. The list is emptied here, and each request removes its own entry.
     */
    private fun cancleCoroutineContext() {
        // Holds the list lock while it cancels each context, so a request cannot add or remove its
        // entry in the middle of this pass.
        synchronized(timeoutList) {
            if (timeoutList.isNotEmpty() && timeoutList.size > 0) {
                // Loops over the size taken before the loop, and the bounds check skips any index
                // the list no longer has.
                repeat(timeoutList.size) {
                    try {
                        if (it >= 0 && it < timeoutList.size) {
                            timeoutList[it].cancel()
                        }
                    } catch (e: Throwable) {
                    }
                }
                timeoutList.clear()
            }
        }
    }

    /**
     * 清除写入通道
     */
    internal fun cleanWriteChar() {
        // Resets each BLE writer and the SPP writer, then empties the map. Until addGattHelper
        // runs again, getCharaHelp returns null and BLE writes return null.
        if (writeBleCharMap.isNotEmpty()) {
            for ((k, w) in writeBleCharMap) {
                w.reset()
            }
        }
        writeBleCharMap.clear()
        writeSppChar?.reset()
        writeSppChar = null
    }

    /**
     * 重置数据
     */
    internal fun close() {
        // Zeroes the write MTU that getWriteMtu() reads, so the size check in the private
        // requestHex rejects new requests with error 1. It then clears writers, closes the
        // coroutine scope, cancels blocking waits and closes helpers. A throw is logged, but
        // setConnectState(false) still runs.
        alogB("close")
        connentState = 0
        btPackage.setWriteMaxMtu(0)
        try {
            cleanWriteChar()
            aLifeScope.close()
            cancleCoroutineContext()
            repeat(helpList.size) {
                helpList[it].close2()
            }
        } catch (e: Throwable) {
            alog(e)
        }
        setConnectState(false)
    }

    /**
     * 连接回调
     */
    private fun connectCallback() {
        // The isDestory check runs inside the posted block, so a disconnect() that happens before
        // the main thread gets to it stops the connect notifications. Each listener's exception is
        // swallowed so the rest are still called.
        alogB("connectCallback")
        alogB(callbackList.size, "callbackList.size")
        if (callbackList.isNotEmpty()) {
            runMainHandler {
                repeat(callbackList.size) {
                    runCatching {
                        alogB(isDestory)
                        if (!isDestory) {
                            callbackList[it].connect()
                        }
                    }
                }
            }
        }
    }

    /**
     * 连接后认证：发送绑定请求 30 30（AizoComHelp.getBindRequest），等待设备回复
     * 70 70 status deviceType [password]，status 为 1 表示认证通过。
     * 设备无应答时重试，最多 AUTH_RETRY_MAX 次；失败时在这里上报 authResult。
     */
    internal fun connectAuthIo(): Boolean {
        // Must run off the main thread; on the main thread every requestHex returns null, so all
        // 10 attempts fail at once and authentication reports -1.
        alogB("connectAuthIo")
        onBtAuthListener?.authStart()
        var result: AuthBtResult? = null
        authRetryCnt = 0
        while (result == null) {
            // The Int 3000 resolves to the Long timeout overload, so each bind attempt waits up to
            // 3 s for a reply whose header is 70 70.
            val reply = requestHex(
                AizoComHelp.getBindRequest(compId, AizoComUtil.getTimeByte()),
                byteArrayOf(0x70, 0x70),
                3000
            )
            // Reads the reply by index: reply[0], then reply[2] as the status, reply[3] as the
            // type or -1, and bytes from index 4 as UTF-8 text. For example, 70 70 01 02 gives
            // status 1, type 2 and empty text.
            if (reply != null && reply.size >= 3) {
                result = AuthBtResult(
                    mac,
                    if (reply.size > 4) String(reply, 4, reply.size - 4, Charsets.UTF_8) else "",
                    reply[0],
                    reply[2].toInt(),
                    if (reply.size > 3) reply[3].toInt() else -1
                )
            } else {
                // Only a missing or too-short reply is retried. A full reply ends the loop even
                // when its status rejects the bind, and a disconnect() or a state change away from
                // 2 stops the retries early.
                authRetryCnt++
                if (authRetryCnt >= AUTH_RETRY_MAX || isDestory || connentState != 2) {
                    break
                }
            }
        }
        authRetryCnt = 0
        alogB(result, "认证结果")
        // With no reply at all, result stays null and the listener gets -1.
        if (result?.authStatus != 1) {
            onBtAuthListener?.authResult(result?.authStatus ?: -1)
            return false
        }
        return true
    }

    /**
     * 认证通过后：上报认证结果，按 isSynochInfo 同步设备信息（38 38 01-04），再置为已连接
     */
    internal fun connectAuthReport() {
        // The connection is marked up even when the sync fails, because the synochInfoState return
        // value is only logged. The state check keeps a link that dropped or was destroyed during
        // the sync from being reported as connected.
        onBtAuthListener?.authResult(1)
        if (isSynochInfo) {
            alogB(synochInfoState(), "synochInfoState")
        }
        if (connentState == 2 && !isDestory) {
            setConnectState(true)
        }
    }

    /**
     * SDK主动断开连接
     */
    internal fun deviceDisconnect() {
        // Only the device matching workMode is told to disconnect; callers run close() afterwards
        // to clear local state.
        if (isBle()) {
            bleDe.disconnect()
        } else if (isSpp()) {
            sppDe.disconnect()
        }
        alogB("deviceDisconnect")
    }

    /**
     * 设备主动发来的消息
     */
    internal fun deviceSendHexData(uuid: UUID, data: ByteArray) {
        // 1) 原始数据回调
        runCatching { originalHexLis?.sendHex(data) }
        // 2) 尝试用包解析
        val packet = btPackage.parseBlePacket(uuid.toString(), data) ?: run {
            // A frame that fails to parse gets no ack and reaches no request callback; only
            // originalHexLis has seen it.
            alogB(toHex(data), "解析接收数据失败")
            return
        }
        // 3) 取出数据包
        val be = packet.getBlePkgByte() ?: return
        // The version comes from whatever packet arrived last, not from the sync.
        beHexVersion = be.bleVersion
        // 4) 按状态分支：0成功，1 crc错误，2要求重传
        when (packet.getState()) {
            // On a CRC failure, a negative ack with code 1 is sent only when the device asked for
            // an ack, using resultCode as the serial number.
            1 -> {
                if (be.ackNumber == 1) writeAckCrcError(be.resultCode)
            }

            0 -> {
                // resultCode is the packet serial number; -1 means the packet carries none, so no
                // ack is sent and the payload is not dispatched.
                val sn = be.resultCode
                if (be.ackNumber == 1 && sn != -1) {
                    alogB("需要回复ack, sn=$sn")
                    writeAckSuccess(sn)
                }
                // The payload is dispatched only for packets flagged isPending that carry a
                // non-empty payload; other successful packets end after the ack.
                if (sn != -1 && be.isPending && be.payload?.isNotEmpty() == true) {
                    alogB(be.payload?.let { toHex(it) }, "接收数据")
                    alogB(uuid.toString(), "接收数据通道")
                    // The first two payload bytes form the reply key, built the same way as in
                    // writeHex. For example, a payload starting 78 78 (120, 120) resolves a
                    // synochInfoState step that is waiting.
                    val items = split(be.payload!!, intArrayOf(2))
                    var sendOtherMsg = true
                    if (items.size >= 1 && items[0].size >= 2) {
                        val cmd = "hex${toHex(items[0])}"
                        if (requestCallbackMap.isNotEmpty()) {
                            if (requestCallbackMap.containsKey(cmd)) {
                                if (requestCallbackMap[cmd] != null) {
                                    val requrestCb = requestCallbackMap[cmd]
                                    // The callback is removed before onSuccess runs, so each
                                    // request is completed at most once. A later frame with the
                                    // same header falls through to otherHexLis or BeSendData.
                                    requestCallbackMap.remove(cmd)
                                    requrestCb?.onSuccess(be)
                                    sendOtherMsg = false
                                } else {
                                    sendOtherMsg = true
                                }
                            } else {
                                sendOtherMsg = true
                            }
                        }
                    }
                    // A payload that resolved no request goes to otherHexLis if it is set,
                    // otherwise to BeSendData.handlePacket, never to both.
                    if (sendOtherMsg) {
                        if (otherHexLis == null) {
                            helpList.filterIsInstance<BeSendData>().firstOrNull()?.handlePacket(be)
                        } else {
                            otherHexLis?.sendHex(be.payload!!)
                        }
                    }
                }
            }

            // When the device reports that a resend is needed, a reply with code 2 goes back with
            // the packet's serial number.
            2 -> {
                if (be.ackNumber == 1) writeAckResend(be.resultCode)
            }

            else -> {}
        }
    }

    /**
     * 断开连接回调
     */
    internal fun disconnectCallback(isCheckDestory: Boolean = true) {
        // With the default argument, listeners hear about a disconnect only after disconnect() has
        // set isDestory. A link that drops on its own is reported this way only when the caller
        // passes false.
        if (callbackList.isNotEmpty()) {
            if (isDestory || !isCheckDestory) {
                runMainHandler {
                    repeat(callbackList.size) {
                        runCatching {
                            callbackList[it].disconnect()
                        }
                    }
                }
            }

        }
    }

    /**
     * 连接错误回调
     */
    internal fun errorBack(exception: Throwable, state: Int) {
        // Errors are suppressed once disconnect() has set isDestory, so a deliberate teardown does
        // not also show up as a connect error.
        if (callbackList.isNotEmpty() && !isDestory) {
            runMainHandler {
                repeat(callbackList.size) {
                    runCatching {
                        callbackList[it].connectError(
                            exception,
                            state
                        )
                    }
                }
            }
        }
    }

    /**
     * 获取监听对象
     */
    private fun getCallBack(): ConnectCallbackImpl {
        return callBackImpl
    }

    /**
     * 获取写入通道自定义对象
     */
    internal fun getCharaHelp(
        uuid: String
    ): BleCharacteristicWriter? {
        // Returns null for any UUID that addGattHelper has not registered since the last
        // cleanWriteChar.
        return if (writeBleCharMap.containsKey(uuid)) {
            writeBleCharMap[uuid]
        } else {
            null
        }
    }

    /**
     * 获取BLE服务UUID
     */
    internal fun getUUID_SERVICE(): UUID {
        // Uses bleServiceUuid only when it has 36 characters in the standard 8-4-4-4-12 hex form.
        // An empty string or any other text falls back to the fixed fe02 service UUID.
        return if (bleServiceUuid.length == 36 &&
            bleServiceUuid.matches(Regex("^[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}$"))
        ) {
            UUID.fromString(bleServiceUuid)
        } else {
            UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")
        }
    }

    /**
     * 是否BLE连接
     */
    internal fun isBle(): Boolean {
        return workMode == 1
    }

    /**
     * 是否SPP连接
     */
    internal fun isSpp(): Boolean {
        return workMode == 2
    }

    /**
     * 刷新配置信息
     */
    private fun refreshData() {
        // Called from the finally block of synochInfoState, so screen is recomputed even when the
        // sync fails and watchAbout is null.
        screen = getScreen(watchAbout)
    }

    /**
     * 移除请求回调
     */
    private fun removeRequestCallback(callBackCmd: String) {
        // Removes any non-empty key; addRequestCallback never stores an empty key, so empty keys
        // need no removal.
        if (callBackCmd.isNotEmpty() || !requestCallbackMap.containsKey(callBackCmd)) {
            requestCallbackMap.remove(callBackCmd)
        }
    }

    /**
     * 获取应答回调
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @param listener 回调
     * @param type 数据类型
     * @param channel 发送的通道
     */
    private fun requestHex(
        requestParam: ByteArray,
        callBackCmd: ByteArray,
        listener: OnBleRequrestHexListener?,
        type: Int,
        channel: String = HEX_WRITE_STR
    ) {
        // Only reorders arguments for the five-argument overload, with channel defaulting to the
        // main HEX write UUID.
        requestHex(requestParam, callBackCmd, channel, listener, type)
    }

    /**
     * Turns the listener-based request into a suspend call that resumes with the reply bytes, or
     * with null on any error code. Callers wrap it in withTimeout, because a request that is sent
     * but never answered does not resume by itself.
     */
    internal suspend fun requestHexAncs(
        requestParam: ByteArray,
        callBackCmd: ByteArray,
        type: Int = Int.MIN_VALUE,
        channel: String = HEX_WRITE_STR
    ): ByteArray? = suspendCancellableCoroutine { cont ->
        var back = false
        requestHex(requestParam, callBackCmd, object : OnBleRequrestHexListener {
            override fun onError(state: Int, throwable: Throwable?) {
                alogB("emma auth authRetryCnt=${authRetryCnt},back=${back}")
                // back marks that a result has already been handed over; onSuccess sets it, and
                // onError sets it only once authRetryCnt has reached AUTH_RETRY_MAX.
                if(back) return
                if (authRetryCnt >= AUTH_RETRY_MAX) {
                    back = true
                }
                alogB(state, "emma auth 111OnBleRequrestCallback.onError.state")
                throwable?.let { alog(it) }
                cont.resume(null)
            }

            override fun onSuccess(bytes: ByteArray) {
                alogB("emma auth onSuccess,back=${back},bytes:${toHex(bytes)}")
                // Later success callbacks for the same request return here without resuming the
                // continuation again.
                if(back) return
                back = true
                runCatching { cont.resume(bytes) }
            }
        }, type, channel)
    }

    /**
     * 重置设备数据
     */
    internal fun resetDeviceInfo() {
        // watchConfig goes back to the shared default rather than null, so code that reads
        // watchConfig without a null check keeps working after a reset.
        switchConfig = null
        deviceStatus = null
        watchAbout = null
        watchConfig = defWatchConfig
    }

    /**
     * 在主线程执行任务
     */
    private fun runMain(action: () -> Unit) {
        // Runs inline on the main thread; otherwise it launches RunMainCoroutine in aLifeScope,
        // the scope that close() shuts down.
        if (BleUtil.isMainThread()) {
            action.invoke()
        } else {
            aLifeScope.launch(RunMainCoroutine(action))
        }
    }

    /**
     * 主线程执行任务
     */
    private fun runMainHandler(action: () -> Unit) {
        // Unlike runMain, this posts through the main-looper handler, so it does not depend on
        // aLifeScope still being open after close().
        if (BleUtil.isMainThread()) {
            action.invoke()
        } else {
            handler.post { action.invoke() }
        }
    }

    /**
     * 发送血氧数据
     * @param timeMillis 血氧时间 毫秒数
     * @param bloodOxygen 血氧值
     * @param isImmediate 是否立即执行
     *
     */
    fun sendBloodOxygenData(timeMillis: Long, bloodOxygen: Int, isImmediate: Boolean = true) {
        // These send* methods push data from the SDK to the app's registered listeners, not to the
        // watch; they do nothing while disconnected.
        callBack(
            bloodOxygenCallback,
            SendBloodOxygenAction(timeMillis, bloodOxygen, isImmediate)
        )
    }

    /**
     * 发送心率数据
     * @param timeMillis 心率时间 毫秒数
     * @param heartRate 心率值
     * @param isImmediate 是否立即执行
     *
     */
    fun sendHeartRateData(timeMillis: Long, heartRate: Int, isImmediate: Boolean = true) {
        callBack(heartRateCallback, SendHeartRateAction(timeMillis, heartRate, isImmediate))
    }

    /**
     * 发送压力数据
     * @param timeMillis 压力时间 毫秒数
     * @param pressure 压力值
     * @param isImmediate 是否立即执行
     *
     */
    fun sendPressureData(timeMillis: Long, pressure: Int, isImmediate: Boolean = true) {
        callBack(pressureCallback, SendPressureAction(timeMillis, pressure, isImmediate))
    }

    /**
     * 变更连接状态
     */
    internal fun setConnectState(connect: Boolean) {
        // Acts only on a real change, so repeated calls with the same value fire no listeners.
        if (isConnect != connect) {
            isConnect = connect
            if (!isConnect) {
                // isJieli is checked before resetDeviceInfo because resetDeviceInfo sets
                // watchAbout to null, after which the JlBtConnecter disconnect would be skipped.
                if (isJieli(watchAbout) && needConnectJl) {
                    JlBtConnecter.disconnect()
                }
                resetDeviceInfo()
                disconnectCallback()
            } else {
                // Connect listeners are queued first, then JlBtConnecter.connect runs when
                // watchAbout from the sync marks the device and needConnectJl is set.
                connectCallback()
                alogE(
                    isJieli(watchAbout),
                    "杰里"
                )
                if (isJieli(watchAbout) && needConnectJl) {
                    JlBtConnecter.connect(this)
                }
            }
        }
    }

    internal fun sppSendData(uuid: UUID, data: ByteArray) {
        // SPP reads can merge several frames. Each frame starts with a 2-byte length read by
        // toIntBig, and its total size is that value plus 6.
        val len = data.size
        if (len > 2) {
            val result = runCatching {
                val items = split(data, intArrayOf(2))
                val lenHex = toIntBig(items[0])
                // When the first length covers the buffer, it is passed on as one frame. For
                // example, with 20 bytes, a length of 14 or more means the buffer is handled
                // whole.
                if (lenHex >= len - 6) {
                    deviceSendHexData(uuid, data)
                } else {
                    // 按包头长度拆分粘包
                    val allData = mutableListOf<ByteArray>()
                    // Frame splitting example: with 20 bytes and a header of 4 at offset 0, the
                    // first frame is bytes 0 to 9. Then i is 10, and a second header of 4 fits
                    // exactly (4 <= 20 - 10 - 6), giving bytes 10 to 19. i then equals 20 and the
                    // loop ends.
                    var i = 0
                    var isAsain = true
                    while (isAsain) {
                        val result = runCatching {
                            // A tail of fewer than 2 bytes has no room for a header, so it is
                            // passed on as its own piece.
                            if (i >= len - 2) {
                                if (i < len) {
                                    val itemData = ByteArray(len - i)
                                    System.arraycopy(data, i, itemData, 0, itemData.size)
                                    allData.add(itemData)
                                }
                                isAsain = false
                            } else {
                                val items = ByteArray(2)
                                System.arraycopy(data, i, items, 0, items.size)
                                val lenHex1 = toIntBig(items)
                                // A header that claims more than the bytes left makes the rest of
                                // the buffer one final piece instead of reading past the end.
                                if (lenHex1 > len - i - 6) {
                                    val itemData = ByteArray(len - i)
                                    System.arraycopy(data, i, itemData, 0, itemData.size)
                                    allData.add(itemData)
                                    isAsain = false
                                } else {
                                    val itemData = ByteArray(lenHex1 + 6)
                                    System.arraycopy(data, i, itemData, 0, itemData.size)
                                    allData.add(itemData)
                                    i += itemData.size
                                    if (i == len) {
                                        isAsain = false
                                    }
                                }
                            }
                        }
                        // A throw during splitting stops the loop; the pieces collected so far are
                        // still delivered below.
                        if (result.isFailure) {
                            isAsain = false
                        }
                    }
                    if (allData.size > 1) {
                        alogB("出现粘包，已处理粘包,原数据${toHex(data)}")
                    }
                    repeat(allData.size) { deviceSendHexData(uuid, allData[it]) }
                }
            }
            // If anything in this block throws, the whole buffer is passed on once, exactly as it
            // was received.
            if (result.isFailure) {
                deviceSendHexData(uuid, data)
            }
        } else {
            deviceSendHexData(uuid, data)
        }

    }

    /**
     * 写入ACK
     */
    private fun writeAck(sn: Int, ackBytes: ByteArray): SendPackage? {
        // Serial numbers below 0 get no ack. The single payload byte is 0 for success, 1 for a CRC
        // error and 2 for a resend request, as the three wrappers below pass it.
        if (sn <= -1) {
            return null
        }
        try {
            val pkg = btPackage.packAck(sn, ackBytes) ?: return null
            if (!pkg.getChunks().isNullOrEmpty()) {
                // BLE acks go on the dedicated ACK characteristic, which must have been registered
                // by addGattHelper; SPP acks share the single stream writer.
                if (isBle()) {
                    val writeChar: BleCharacteristicWriter = getCharaHelp(ACK_WRITE_NOTITY_STR)
                        ?: return null
                    // 用队列发送：逐包入队 + 触发
                    writeChar.enqueue(pkg)
                    writeChar.postRequest()
                    return pkg
                } else if (isSpp()) {
                    val writeChar: StreamPacketWriter = writeSppChar ?: return null
                    writeChar.enqueue(pkg)
                    writeChar.processQueue()
                    return pkg
                }
            }
        } catch (e: Throwable) {
            alog(e)
        }
        // Any failure, including a missing writer or an exception from packing, gives null and is
        // only logged.
        return null
    }

    /**
     * 写入ACK失败，crc失败
     */
    private fun writeAckCrcError(sn: Int): SendPackage? {
        alogI("ACK返回crc验证失败")
        // Ack code 1 tells the device its packet failed the CRC check.
        return writeAck(sn, byteArrayOf(1))
    }

    /**
     * 写入ACK失败，需要重传
     */
    private fun writeAckResend(sn: Int): SendPackage? {
        alogI("ACK返回要求重传")
        return writeAck(sn, byteArrayOf(2))
    }

    /**
     * 写入ACK成功
     */
    private fun writeAckSuccess(sn: Int): SendPackage? {
        alogI("ACK返回请求成功")
        return writeAck(sn, byteArrayOf(0))
    }

    /**
     * 发送HEX数据
     * @param bytes 发送的字节进数组
     * @return 发送的数据包，失败返回null
     */
    private fun writeHex(bytes: ByteArray): SendPackage? {
        // Fire-and-forget write on the main HEX channel, with no reply key, no callback, ack 0 and
        // type Int.MIN_VALUE.
        return writeHex(HEX_WRITE_STR, bytes, ByteArray(0))
    }

    /**
     * 需要最新天气数据
     */
    fun needWeather(weatherClass: Int) {
        // Asks the app's weather listeners for fresh data; the call is dropped while disconnected.
        callBack(weatherCallback, NeedWeatherAction(weatherClass))
    }

    /**
     * OTA释放资源清理
     */
    fun otaRelease() {
        // Looks up the OtaHelp in helpList and releases its manager; nothing happens without one.
        helpList.filterIsInstance<OtaHelp>().firstOrNull()?.releaseManager()
    }

    /**
     * Returns false when helpList holds no ReminderHelper; otherwise returns the helper's own
     * result.
     */
    fun add(medicationRemind: MedicationRemind): Boolean {
        val remindHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return if (remindHelper != null) {
            remindHelper.addMedicationRemind(medicationRemind)
        } else {
            false
        }
    }


    /**
     * Each add* method registers a listener only once, using equals through contains, and each
     * remove* method below ignores listeners that were never added.
     */
    fun addBatteryCallback(callback: AizoBatteryCallback) {
        if (!batteryCallback.contains(callback)) {
            batteryCallback.add(callback)
        }
    }

    fun addBloodOxygenCallback(callback: AizoBloodOxygenCallback) {
        if (!bloodOxygenCallback.contains(callback)) {
            bloodOxygenCallback.add(callback)
        }
    }

    /**
     * These listeners receive connect, disconnect and connectError, always on the main thread.
     */
    fun addCallback(callback: AizoDeviceConnectCallback) {
        if (!callbackList.contains(callback)) {
            callbackList.add(callback)
        }
    }

    fun addEmergencyCallback(callback: AizoEmergencyCallback) {
        if (!emergencyCallback.contains(callback)) {
            emergencyCallback.add(callback)
        }
    }

    fun addFindPhoneback(callback: AizoFindPhoneCallback) {
        if (!findPhoneCallback.contains(callback)) {
            findPhoneCallback.add(callback)
        }
    }

    fun addHeartRateCallback(callback: AizoHeartRateCallback) {
        if (!heartRateCallback.contains(callback)) {
            heartRateCallback.add(callback)
        }
    }

    fun addPressureCallback(callback: AizoPressureCallback) {
        if (!pressureCallback.contains(callback)) {
            pressureCallback.add(callback)
        }
    }

    /**
     * Reconnect listeners live on bleDe or sppDe rather than here; with any other workMode the
     * call does nothing.
     */
    fun addReconnectCallback(callback: ReconnectCallback) {
        if (isBle()) {
            bleDe.addReconnectCallback(callback)
        } else if (isSpp()) {
            sppDe.addReconnectCallback(callback)
        }
    }

    fun addResetCallback(callback: AizoResetCallback) {
        if (!resetCallback.contains(callback)) {
            resetCallback.add(callback)
        }
    }

    fun addSleepCallback(callback: AizoSleepCallback) {
        if (!sleepCallback.contains(callback)) {
            sleepCallback.add(callback)
        }
    }

    fun addSportDataCallback(callback: AizoSportDataCallback) {
        if (!sportDataCallback.contains(callback)) {
            sportDataCallback.add(callback)
        }
    }

    fun addStepCallback(callback: AizoStepCallback) {
        if (!stepCallback.contains(callback)) {
            stepCallback.add(callback)
        }
    }

    fun addWeatherback(callback: AizoWeatherCallback) {
        if (!weatherCallback.contains(callback)) {
            weatherCallback.add(callback)
        }
    }

    /**
     * The three call methods forward name and number to the ReminderHelper method named in each;
     * nothing is sent without a ReminderHelper.
     */
    fun callHangUp(name: String, phonenumber: String) {
        val remindHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        remindHelper?.sendCallEnded(name, phonenumber)
    }

    fun callOffhook(name: String, phonenumber: String) {
        val remindHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        remindHelper?.sendMissedCall(name, phonenumber)
    }

    fun callRinging(name: String, phonenumber: String) {
        val remindHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        remindHelper?.sendIncomingCall(name, phonenumber)
    }

    /**
     * The clean* methods empty one listener list each; cleanReconnectCallback below clears the
     * list held by the active device.
     */
    fun cleanBatteryCallback() {
        if (batteryCallback.isNotEmpty()) {
            batteryCallback.clear()
        }
    }

    fun cleanBloodOxygenCallback() {
        if (bloodOxygenCallback.isNotEmpty()) {
            bloodOxygenCallback.clear()
        }
    }

    fun cleanCallback() {
        if (callbackList.isNotEmpty()) {
            callbackList.clear()
        }
    }

    fun cleanFindPhoneCallback() {
        if (findPhoneCallback.isNotEmpty()) {
            findPhoneCallback.clear()
        }
    }

    fun cleanHeartRateCallback() {
        if (heartRateCallback.isNotEmpty()) {
            heartRateCallback.clear()
        }
    }

    fun cleanPressureCallback() {
        if (pressureCallback.isNotEmpty()) {
            pressureCallback.clear()
        }
    }

    fun cleanReconnectCallback() {
        if (isBle()) {
            bleDe.cleanReconnectCallback()
        } else if (isSpp()) {
            sppDe.cleanReconnectCallback()
        }
    }

    fun cleanResetCallback() {
        if (resetCallback.isNotEmpty()) {
            resetCallback.clear()
        }
    }

    fun cleanSleepCallback() {
        if (sleepCallback.isNotEmpty()) {
            sleepCallback.clear()
        }
    }

    fun cleanSportDataCallback() {
        if (sportDataCallback.isNotEmpty()) {
            sportDataCallback.clear()
        }
    }

    fun cleanStepCallback() {
        if (stepCallback.isNotEmpty()) {
            stepCallback.clear()
        }
    }

    fun cleanWeatherCallback() {
        if (weatherCallback.isNotEmpty()) {
            weatherCallback.clear()
        }
    }

    /**
     * 连接
     */
    fun connect() {
        // connect() does nothing while connected. If a connection attempt is already in progress
        // (state 1), it only asks the device to check its reconnect instead of starting a second
        // attempt.
        alogB(isConnect, "isConnect")
        alogB(connentState, "connentState")
        if (isConnect) {
            return
        }
        if (connentState == 1) {
            if (isBle()) {
                bleDe.toCheckReconnect()
            } else if (isSpp()) {
                sppDe.checkReconnect()
            }
            return
        }
        // isDestory is cleared so that connect and error listeners fire again after an earlier
        // disconnect().
        isDestory = false
        connentState = 1
        alogB("connect.mac=${mac},be.workmode=${workMode}")
        if (isBle()) {
            bleDe.addCallback(getCallBack())
            bleDe.connect()
        } else if (isSpp()) {
            sppDe.addCallback(getCallBack())
            sppDe.connect()
        }
    }

    /**
     * Resumes reconnect attempts on the device that matches workMode.
     */
    fun continueReconnect() {
        if (isBle()) {
            bleDe.continueReconnect()
        } else if (isSpp()) {
            sppDe.continueReconnect()
        }
    }

    @Throws(AizoCommendException::class, IOException::class)
    fun createDiyDial(path: String, style: Int): String {
        // Returns an empty string when no DiyDialHelper is found; exceptions from the helper reach
        // the caller.
        val diyDish = helpList.filterIsInstance<DiyDialHelper>().firstOrNull()
        return if (diyDish != null) {
            diyDish.createDiyDial(path, style)
        } else {
            ""
        }
    }

    fun delete(medicationRemind: MedicationRemind): Boolean {
        val remindHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return if (remindHelper != null) {
            remindHelper.deleteMedicationRemind(medicationRemind)
        } else {
            false
        }
    }

    /**
     * isDestory is set before close() so that setConnectState(false) inside close() notifies
     * disconnect listeners, and so that later connect or error events are suppressed.
     */
    fun disconnect() {
        isDestory = true
        deviceDisconnect()
        close()
        alogB(mac, "disconnect.mac")
    }

    /**
     * Returns an empty list rather than null when no ReminderHelper is found.
     */
    fun getAlarmClock(): MutableList<AlarmClock> {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.getAlarmClockList() ?: mutableListOf()
    }

    fun getDrinkRemind(): DrinkRemind? {
        val drinkRemind = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return drinkRemind?.getDrinkRemind()
    }


    fun getHEX_WRITE_STR_ECG(): String {
        return HEX_WRITE_STR_ECG
    }

    /**
     * Every device field comes from watchAbout, which sync step 3 fills in; before that they are
     * null, and the dial shape becomes the text null.
     */
    fun getHttpRequestParameter(): HttpRequestParameter {
        return HttpRequestParameter(
            watchAbout?.terminalPlatform,
            watchAbout?.hwModel,
            watchAbout?.sfVersion,
            watchAbout?.resVersion,
            watchAbout?.uiSystemVer,
            watchAbout?.customerCode,
            watchAbout?.batteryModel,
            watchAbout?.serialNumber,
            watchAbout?.reserved,
            watchAbout?.dialShape.toString(),
            watchAbout?.displayScreen?.split("@")?.get(1),
            mac
        )
    }

    fun getMedicationRemind(): MutableList<MedicationRemind> {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.getMedicationRemindList() ?: mutableListOf()
    }

    /**
     * Returns 0 until a sync has run refreshData with a watchAbout.
     */
    fun getScreenHeight(): Int {
        return screen[1]
    }

    /**
     *  表盘形状
     */
    fun getScreenType(): Int {
        // Returns 0 until the sync fills watchAbout.
        return watchAbout?.dialShape ?: 0
    }

    fun getScreenWidth(): Int {
        return screen[0]
    }

    fun getSitRemind(): SitRemind? {
        val sitRemind = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return sitRemind?.getSitRemind()
    }

    fun getStepInfo(): StepInfo? {
        val stepInfo = helpList.filterIsInstance<StepInfoHelper>().firstOrNull()
        return stepInfo?.readStepInfo()
    }

    fun getTemperatureType(): Int {
        val watchFeature = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        // Returns 1 when no WatchFeatureHelper is found; setTemperatureType changes it through the
        // same helper.
        return watchFeature?.getTempStatus() ?: 1
    }

    fun getTimeBinary(): Int {
        val watchFeature = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        return watchFeature?.getTimeStatus() ?: 1
    }

    fun getTimeZoneOffset(): Int {
        return TimeZoneManager.getTimeZoneOffset()
    }

    /**
     * Reads the limit that the private requestHex checks request sizes against; close() sets it to
     * 0.
     */
    fun getWriteMtu(): Int {
        return btPackage.getWriteMaxMtu()
    }

    /**
     * 初始化SDK,主要用于设置SDK的一些参数
     * @param appName 宿主APP名称
     * @param appPackageName 宿主APP包名
     * @param country 国家代码
     * @param language 语言代码
     * @param btConnectId 蓝牙连接ID
     */
    fun initSdk(
        appName: String,
        appPackageName: String,
        country: String,
        language: String,
        btConnectId: String
    ) {
        // Each accepted value is written to LocalSaveInfo, and a rejected value leaves the earlier
        // one there. btConnectId must be exactly 32 characters, so a 31-character id is only
        // logged as invalid.
        alogB("********** AIZO Sdk, initSdk(): Init AIZO SDK parameters **********")
        if (appName.isNotEmpty() && appName.isNotEmpty()) {
            LocalSaveInfo.appName = appName
            alogB("AIZO Sdk init: App_Name=$appName")
        } else {
            alogB("AIZO Sdk init: parameter App_Name is null or invalid.")
        }

        if (appPackageName.isNotEmpty() && appPackageName.isNotEmpty()) {
            LocalSaveInfo.appPackageName = appPackageName
            alogB("AIZO Sdk init: App_Package_Name=$appPackageName")
        } else {
            alogB("AIZO Sdk init: parameter App_Package_Name is null or invalid.")
        }

        if (country.isNotEmpty() && country.isNotEmpty()) {
            LocalSaveInfo.country = country
            alogB("AIZO Sdk init: Country=$country")
        } else {
            alogB("AIZO Sdk init: parameter Country is null or invalid.")
        }

        if (language.isNotEmpty() && language.isNotEmpty()) {
            LocalSaveInfo.language = language
            alogB("AIZO Sdk init: Language: $language")
        } else {
            alogB("AIZO Sdk init: parameter Language is null or invalid.")
        }

        if (btConnectId.isNotEmpty() && btConnectId.length == 32) {
            LocalSaveInfo.appId = btConnectId
            alogB("AIZO Sdk init: Bluetooth_Connect_Id=$btConnectId")
        } else {
            alogB("AIZO Sdk init: parameter Bluetooth_Connect_Id is null or invalid.")
        }
    }

    /**
     * Jobs run in aLifeScope, which close() closes, so work launched through here ends with the
     * connection.
     */
    fun launch(block: suspend CoroutineScope.() -> Unit): Job {
        return aLifeScope.launch(block)
    }

    fun pauseReconnect() {
        if (isBle()) {
            bleDe.pauseReconnect()
        } else if (isSpp()) {
            sppDe.pauseReconnect()
        }
    }

    /**
     * Each refresh* method returns at once while disconnected. Otherwise it runs the matching
     * RefreshHelp call in aLifeScope, so the blocking requests inside stay off the caller's
     * thread.
     */
    fun refreshBattery() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.battery()
        }

    }

    fun refreshBloodOxygen() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.bloodOxygen()
        }
    }

    fun refreshBloodPressure() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.bloodPressure()
        }
    }

    /**
     * refreshAll runs on RefreshHelp like the single-value refreshes; the call only starts the job
     * and does not wait for it.
     */
    fun refreshDeviceData() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.refreshAll()
        }
    }


    fun refreshHeartRate() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.heartRate()
        }
    }

    fun refreshPressure() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.pressure()
        }
    }

    fun refreshSleep() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.sleep()
        }
    }

    fun refreshSport() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.sport()
        }
    }

    fun refreshStep() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.step()
        }
    }

    fun refreshTemperature() {
        if (!isConnect) {
            return
        }
        launch {
            helpList.filterIsInstance<RefreshHelp>().firstOrNull()?.temperature()
        }
    }

    /**
     * Removing a listener the list does not hold does nothing.
     */
    fun removeBatteryCallback(callback: AizoBatteryCallback) {
        if (batteryCallback.contains(callback)) {
            batteryCallback.remove(callback)
        }
    }

    fun removeBloodOxygenCallback(callback: AizoBloodOxygenCallback) {
        if (bloodOxygenCallback.contains(callback)) {
            bloodOxygenCallback.remove(callback)
        }
    }

    fun removeCallback(callback: AizoDeviceConnectCallback) {
        if (callbackList.contains(callback)) {
            callbackList.remove(callback)
        }
    }

    fun removeEmergencyCallback(callback: AizoEmergencyCallback) {
        if (emergencyCallback.contains(callback)) {
            emergencyCallback.remove(callback)
        }
    }

    fun removeFindPhoneCallback(callback: AizoFindPhoneCallback) {
        if (findPhoneCallback.contains(callback)) {
            findPhoneCallback.remove(callback)
        }
    }

    fun removeHeartRateCallback(callback: AizoHeartRateCallback) {
        if (heartRateCallback.contains(callback)) {
            heartRateCallback.remove(callback)
        }
    }

    fun removePressureCallback(callback: AizoPressureCallback) {
        if (pressureCallback.contains(callback)) {
            pressureCallback.remove(callback)
        }
    }

    fun removeReconnectCallback(callback: ReconnectCallback) {
        if (isBle()) {
            bleDe.removeReconnectCallback(callback)
        } else if (isSpp()) {
            sppDe.removeReconnectCallback(callback)
        }
    }

    fun removeResetCallback(callback: AizoResetCallback) {
        if (resetCallback.contains(callback)) {
            resetCallback.remove(callback)
        }
    }

    fun removeSleepCallback(callback: AizoSleepCallback) {
        if (sleepCallback.contains(callback)) {
            sleepCallback.remove(callback)
        }
    }

    fun removeSportDataCallback(callback: AizoSportDataCallback) {
        if (sportDataCallback.contains(callback)) {
            sportDataCallback.remove(callback)
        }
    }

    fun removeStepCallback(callback: AizoStepCallback) {
        if (stepCallback.contains(callback)) {
            stepCallback.remove(callback)
        }
    }

    fun removeWeatherCallback(callback: AizoWeatherCallback) {
        if (weatherCallback.contains(callback)) {
            weatherCallback.remove(callback)
        }
    }

    /**
     * Always goes to bleDe, whatever workMode is.
     */
    fun requestConnectionPriority() {
        alogB("--->AizoBtCommend requestConnectionPriority")
        bleDe.requestConnectionPriority()
    }


    /**
     * 请求原始hex
     * @param requestParam 命令hex
     */
    fun requestOrigHex(requestParam: ByteArray) {
        // Fire-and-forget with type 1 on the main HEX channel; no reply key is stored.
        requestHex(
            requestParam,
            ByteArray(0),
            null,
            1
        )
    }

    /**
     * 请求原始hex，监听返回值
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @return 监听命令返回的hex
     */
    fun requestOrigHex(requestParam: ByteArray, callBackCmd: ByteArray): ByteArray? {
        // Waits up to 15 s by default.
        return requestOrigHex(requestParam, callBackCmd, 15000)
    }

    /**
     * 请求原始hex，同步等待返回值
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @param timeout 超时取消
     * @return 监听命令返回的hex
     */
    fun requestOrigHex(requestParam: ByteArray, callBackCmd: ByteArray, timeout: Long): ByteArray? {
        // Same flow as the blocking requestHex, but it always uses type 1 and the main HEX
        // channel. It returns null at once on the main thread, and also on a timeout or any other
        // failure.
        if (BleUtil.isMainThread()) {
            return null
        }
        try {
            return runBlocking {
                addCoroutineContext(coroutineContext)
                try {
                    withTimeout(timeout) {
                        requestHexAncs(requestParam, callBackCmd, 1, HEX_WRITE_STR)
                    }
                } finally {
                    removeCoroutineContext(coroutineContext)
                }
            }
        } catch (e: Throwable) {
            if (e is TimeoutCancellationException) {
                // Only a timeout removes the pending key, so a late reply is then routed to
                // otherHexLis or BeSendData instead.
                requestCallbackMap.remove("hex${toHex(callBackCmd)}")
            }
            return null
        }
    }


    /**
     * Sends the bytes wrapped by packSingle with no reply tracking. Empty input, more than 247
     * bytes over BLE, an unknown workMode or an exception all give false.
     */
    fun requestOriginalHex(requestParam: ByteArray): Boolean {
        if (requestParam.isEmpty()) return false
        if (isBle()) {
            if (requestParam.size > BLE_MTU) return false
        }
        try {
            if (isBle()) {
                val writeChar = getCharaHelp(HEX_WRITE_STR)
                if (writeChar != null) {
                    writeChar.enqueue(btPackage.packSingle(requestParam))
                    writeChar.postRequest()
                }
            } else if (isSpp()) {
                val helper = writeSppChar
                if (helper != null) {
                    helper.enqueue(btPackage.packSingle(requestParam))
                    helper.processQueue()
                }
            } else {
                return false
            }
        } catch (e: Throwable) {
            alog(e)
            return false
        }
        return true
    }

    /**
     * 重置设备
     * @return true成功  false失败
     */
    fun resetDevice(): Boolean {
        // Disconnects only when the helper reports that the reset was accepted; returns false when
        // there is no WatchFeatureHelper.
        val watchFeature = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        val isSupport = watchFeature?.resetDevice() ?: false
        if (isSupport) {
            disconnect()
        }
        return isSupport
    }

    fun sendAirQuality(airQuality: AirQuality) {
        helpList.filterIsInstance<WeatherHelper>().firstOrNull()?.sendAirQuality(airQuality)
    }

    /**
     * 发送电量
     */
    fun sendBattery(batteryPercentage: Int) {
        // Accepts 0 through 100; for example, 101 or -1 is dropped silently, while 100 goes to the
        // battery listeners.
        if (batteryPercentage < 0 || batteryPercentage >= 101) {
            return
        }
        callBack(batteryCallback, SendBatteryAction(batteryPercentage))
    }

    /**
     * 发送已绑定用户数
     * @param num 已绑定用户数
     * @return 是否发送成功
     */
    fun sendBoundUserNum(num: Int): Boolean {
        // Returns false without sending when no ServerHelper is found.
        val helper = helpList.filterIsInstance<ServerHelper>().firstOrNull() ?: return false
        alogB(num, "发送已绑定用户数:")
        return helper.sendBoundUserNum(num)
    }

    /**
     * Suspends while WatchFeatureHelper syncs the contacts; returns false when no helper is found.
     */
    suspend fun sendContact(context: Context, contactList: List<ContactInfo>): Boolean {
        val watchFeatureHelper = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        return watchFeatureHelper?.syncContacts(context, contactList) ?: false
    }

    @Throws(AizoCommendException::class)
    fun sendDialId(dialId: String, listener: SendDialListener) {
        // An id-only dial send passes an empty path to DialBeHelp; sendDialPath passes the real
        // path.
        val dialHelper = helpList.filterIsInstance<DialBeHelp>().firstOrNull()
        dialHelper?.send(dialId, "", listener)
    }

    @Throws(AizoCommendException::class)
    fun sendDialPath(dialId: String, dialPath: String, listener: SendDialListener) {
        val dialHelper = helpList.filterIsInstance<DialBeHelp>().firstOrNull()
        dialHelper?.send(dialId, dialPath, listener)
    }

    /**
     * 发送紧急信息
     * @param info 紧急信息
     * @return 是否发送成功
     */
    fun sendEmergency(info: String): Boolean {
        return helpList.filterIsInstance<ServerHelper>().firstOrNull()?.sendEmergency(info) ?: false
    }


    /**
     * Notifies emergency listeners from the SDK side; sendEmergency above sends text to the watch
     * instead.
     */
    fun sendEmergencyData(timeMillis: Long, type: Int) {
        callBack(emergencyCallback, SendEmergencyAction(timeMillis, type))

    }


    fun sendNotification(pkgName: String, title: String, context: String) {
        val notificationHelper = helpList.filterIsInstance<NotificationHelper>().firstOrNull()
        notificationHelper?.sendNotification(pkgName, title, context)
    }

    fun sendReset() {
        // Notifies reset listeners with a fixed SendResetAction, dropped while disconnected.
        callBack(resetCallback, SendResetAction)
    }

    /**
     * 发送服务器信息
     * @param status 服务器状态
     * @return 是否发送成功
     */
    fun sendServerStatus(status: Boolean): Boolean {
        val helper = helpList.filterIsInstance<ServerHelper>().firstOrNull() ?: return false
        alogB(status, "发送网络连通状态:")
        return helper.sendServerStatus(status)
    }

    /**
     * 接收睡眠数据
     * @param sleepTotal 睡眠总数据
     * @param detailList 睡眠详情数据
     */
    fun sendSleepData(sleepTotal: SleepTotal, detailList: List<SleepDetail>) {
        callBack(sleepCallback, SendSleepAction(sleepTotal, detailList))
    }

    /**
     * 接收运动数据
     * @param total 运动总数据
     * @param detailList 运动详情数据
     */
    fun sendSportData(total: SportTotal, detailList: List<SportDetail>) {
        callBack(sportDataCallback, AizoBtCommendSendSportData1(total, detailList))
    }

    /**
     * 接收计步数据
     * @param stepInfo 计步数据
     */
    fun sendStepData(stepInfo: StepInfo) {

        callBack(stepCallback, AizoBtCommendSendStepData1(stepInfo))
    }

    fun sendWeatherDaily(dailyList: List<WeatherDaily>) {
        val weatherHelper = helpList.filterIsInstance<WeatherHelper>().firstOrNull()
        weatherHelper?.sendDailyWeather(dailyList)
    }

    fun sendWeatherHourly(hourlyList: List<WeatherHourly>) {
        val weatherHelper = helpList.filterIsInstance<WeatherHelper>().firstOrNull()
        weatherHelper?.sendHourlyWeather(hourlyList)
    }

    fun sendWeatherLive(weatherLive: WeatherLive) {
        val weatherHelper = helpList.filterIsInstance<WeatherHelper>().firstOrNull()
        weatherHelper?.sendWeatherLive(weatherLive)
    }

    fun setDrinkRemind(drinkRemind: DrinkRemind): Boolean {
        val drinkHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return drinkHelper?.setDrinkRemind(drinkRemind) ?: false
    }

    fun setSitRemind(sitRemind: SitRemind): Boolean {
        val sitHelper = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return sitHelper?.setSitRemind(sitRemind) ?: false
    }

    /**
     * 设置温度类型
     * @param type 温度类型
     * @return 是否设置成功
     */
    fun setTemperatureType(type: Int): Boolean {
        val helper = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull() ?: return false
        return helper.setTempMode(type)
    }

    /**
     * 设置时间格式
     * @param binary 时间格式
     * @return 是否设置成功
     */
    fun setTimeBinary(binary: Int): Boolean {
        val helper = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull() ?: return false
        return helper.setTimeMode(binary)
    }

    /**
     * Each sport* method returns true when no sportListener is set, and otherwise returns the
     * listener's result; a throw is logged and gives false.
     */
    fun sportEnd(): Boolean {
        return try {
            if (sportListener == null) {
                true
            } else {
                sportListener!!.end()
            }
        } catch (e: Throwable) {
            alog(e)
            false
        }
    }

    fun sportPause(): Boolean {
        return try {
            if (sportListener == null) {
                true
            } else {
                sportListener!!.pause()
            }
        } catch (e: Throwable) {
            alog(e)
            false
        }
    }

    fun sportPursue(): Boolean {
        return try {
            if (sportListener == null) {
                true
            } else {
                sportListener!!.pursue()
            }
        } catch (e: Throwable) {
            alog(e)
            false
        }
    }

    fun sportStart(): Boolean {
        return try {
            if (sportListener == null) {
                true
            } else {
                sportListener!!.start()
            }
        } catch (e: Throwable) {
            alog(e)
            false
        }
    }

    fun startFindPhone() {
        // Find-phone listeners are notified only when the synced watchConfig enables findPhone.
        if (watchConfig?.findPhone!!) {
            callBack(findPhoneCallback, AizoBtCommendStartFindPhone1)
        }
    }

    fun startFindWatch() {
        val findWatch = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        findWatch?.locateWatch()
    }

    /**
     * 启动OTA服务
     * @param otaFiles OTA文件列表
     * @param otaListener OTA监听器
     */
    fun startOta(otaFiles: List<OtaFileBean>, otaListener: OtaListener) {
        // disconnect() runs first and closes every helper, including OtaHelp, through close2;
        // startOta2 is called after that.
        disconnect()
        val otaHelp = helpList.filterIsInstance<OtaHelp>().firstOrNull()
        otaHelp?.startOta2(otaFiles, otaListener)

    }

    fun stopFindPhone() {
        if (watchConfig?.findPhone!!) {
            callBack(findPhoneCallback, AizoBtCommendStopFindPhone1)
        }
    }

    fun stopFindWatch() {
        val findWatch = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        findWatch?.stopLocateWatch()
    }

    /**
     * 同步设备信息
     */
    fun synochInfo(): Boolean {
        // True only when all four sync steps return 0.
        return synochInfoState() == 0
    }

    /**
     * 同步信息
     * @return 0成功，1-4对应步骤失败，5异常，6处在主线程
     */
    fun synochInfoState(): Int {
        // Returns 6 before the try, so on the main thread neither refreshData nor the sync
        // listener runs.
        if (BleUtil.isMainThread()) {
            return 6
        }
        try {
            val switch = AizoComHelp.getWatchInfo(1)
            // Each step blocks for a reply starting 78 78 (120, 120) with the 15 s default
            // timeout, so a silent device can hold the calling thread for about 60 s.
            val switchList = switch_(requestHex(switch, byteArrayOf(120, 120)))
            switchConfig = switchList
            // A failed step returns its number at once. Fields for later steps keep their earlier
            // values, while the field for this step is set to null.
            if (switchList == null) {
                onBtSynchListener?.synchResult(false)
                return 1
            }
            val deviceStatus = AizoComHelp.getWatchInfo(2)
            val deviceStatusList = status(requestHex(deviceStatus, byteArrayOf(120, 120)))
            this.deviceStatus = deviceStatusList
            if (this.deviceStatus == null) {
                onBtSynchListener?.synchResult(false)
                return 2
            }
            val aboutCmd = AizoComHelp.getWatchInfo(3)
            val aboutList = about(requestHex(aboutCmd, byteArrayOf(120, 120)))
            watchAbout = aboutList
            if (watchAbout == null) {
                onBtSynchListener?.synchResult(false)
                return 3
            }
            val configCmd = AizoComHelp.getWatchInfo(4)
            val configList = config(requestHex(configCmd, byteArrayOf(120, 120)))
            // A missing config leaves watchConfig on the defaults, yet still counts as failure
            // code 4.
            watchConfig = configList ?: defWatchConfig
            if (configList == null) {
                onBtSynchListener?.synchResult(false)
                return 4
            }
            onBtSynchListener?.synchResult(true)
            // After a successful sync, a device that isJieli reports has customDial turned off,
            // overriding the synced config.
            if (watchAbout != null && isJieli(watchAbout)) {
                watchConfig?.customDial = false
            }
            return 0
        } catch (e: Throwable) {
            onBtSynchListener?.synchResult(false)
            return 5
        } finally {
            refreshData()
        }
    }

    /**
     * Disconnects only when the helper reports success; returns false when there is no
     * WatchFeatureHelper.
     */
    fun unbindDevice(): Boolean {
        val unbind = helpList.filterIsInstance<WatchFeatureHelper>().firstOrNull()
        val isSupport = unbind?.unbindDevice() ?: false
        if (isSupport) {
            disconnect()
        }
        return isSupport
    }

    /**
     * The alarm and medication overloads all go to ReminderHelper and return false when it is not
     * found.
     */
    fun add(alarmClock: AlarmClock): Boolean {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.addAlarmClock(alarmClock) ?: false
    }

    fun delete(alarmClock: AlarmClock): Boolean {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.deleteAlarmClock(alarmClock) ?: false
    }

    fun update(alarmClock: AlarmClock): Boolean {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.updateAlarmClock(alarmClock) ?: false
    }

    fun update(medicationRemind: MedicationRemind): Boolean {
        val alarmClockList = helpList.filterIsInstance<ReminderHelper>().firstOrNull()
        return alarmClockList?.updateMedicationRemind(medicationRemind) ?: false
    }

    /**
     * Writes without a reply key, callback or ack, using type Int.MIN_VALUE.
     */
    private fun writeHex(uuid: String, bytes: ByteArray, callBackInt: ByteArray): SendPackage? {
        return writeHex(uuid, bytes, callBackInt, null, 0, Int.MIN_VALUE)
    }

    /**
     * 发送HEX数据
     * @param uuid 发送通道
     * @param bytes 发送的字节进数组
     * @param callBackInt 需要接受的hex回调，不关注可填空数组
     * @param callback 请求结果监听
     * @param type 数据类型
     * @return 发送的数据包，失败返回null
     */
    private fun writeHex(
        uuid: String,
        bytes: ByteArray,
        callBackInt: ByteArray,
        callback: OnBleRequrestCallback?,
        ack: Int,
        type: Int
    ): SendPackage? {
        // Empty input returns null before any packing or registration happens.
        if (bytes.isEmpty()) {
            alogB("[AizoBtCommend] writeHex bytes为空。 返回")
            return null
        }
        try {
            val pkg = btPackage.packBytes(bytes, ack, type)
            // This is true when packBytes gives null, when getChunks gives null, or when the chunk
            // list is empty; each case returns null.
            if (pkg?.getChunks()?.isNullOrEmpty() != false) return null
            // 设置回调
            pkg.setCallback(callback)
            // 记录期望回应
            if (callBackInt.isNotEmpty()) {
                // The reply key is stored before the packet is queued, so a fast reply cannot
                // arrive before its callback is registered.
                val key = "hex${toHex(callBackInt)}"
                addRequestCallback(key, callback)
                alogB(toHex(callBackInt), "请求回调值")
            }

            // 发送逻辑
            return if (isBle()) {
                // BLE needs a writer registered for this UUID; SPP ignores the uuid and uses the
                // single stream writer.
                val writeChar = getCharaHelp(uuid) ?: return null
                alogB("【AizoBtCommend】-writeHex- with 6 param start! requestParam:${toHex(bytes)},callBackCmd:${toHex(callBackInt)},uuid:${uuid},开始调用postRequest")
                writeChar.enqueue(pkg)
                writeChar.postRequest()
                pkg
            } else if (isSpp()) {
                val writeChar = writeSppChar ?: return null
                writeChar.enqueue(pkg)
                writeChar.processQueue()
                alogB(toHex(bytes), "发送数据成功")
                pkg
            } else null
        } catch (e: Throwable) {
            alog(e)
            return null
        }
    }

    /**
     * 请求一串hex，可以不关注设备返回值
     * @param requestParam 不回传都发送的数据
     */
    fun requestHex(requestParam: ByteArray) {
        // Fire-and-forget on the main HEX channel; no reply is awaited.
        requestHex(requestParam, ByteArray(0), null, Int.MIN_VALUE)
    }

    /**
     * 请求一串hex，监听返回值
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @return 监听命令返回的hex
     */
    fun requestHex(requestParam: ByteArray, callBackCmd: ByteArray): ByteArray? {
        // Blocking request on the main HEX channel that waits up to 15 s.
        return requestHex(requestParam, callBackCmd, 15000)
    }

    /**
     * 请求一串hex，指定通道，可以不关注设备返回值
     * @param requestParam 不回传都发送的数据
     * @param channel 通道
     */
    fun requestHex(requestParam: ByteArray, channel: String) {
        // Fire-and-forget on the given channel, with type Int.MIN_VALUE.
        requestHex(requestParam, ByteArray(0), null, Int.MIN_VALUE, channel)
    }

    /**
     * 请求一串hex，指定通道，监听返回值
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @return 监听命令返回的hex
     * @param channel 通道
     */
    fun requestHex(
        requestParam: ByteArray,
        callBackCmd: ByteArray,
        channel: String = HEX_WRITE_STR
    ): ByteArray? {
        // The channel is honoured only when more than one BLE writer is registered. Otherwise the
        // main HEX channel is used; in SPP mode the map is empty, so the channel is always
        // ignored.
        return if (writeBleCharMap.size > 1) {
            //需要调用方确认通道是否存在
            requestHex(requestParam, callBackCmd, 15000, channel)
        } else {
            requestHex(requestParam, callBackCmd)
        }

    }

    /**
     * 请求一串hex，同步等待返回值
     * @param requestParam 数据
     * @param callBackCmd 需要监听的设备响应hex
     * @param timeout 超时取消
     * @return 监听命令返回的hex
     */
    fun requestHex(
        requestParam: ByteArray,
        callBackCmd: ByteArray,
        timeout: Long,
        channel: String = HEX_WRITE_STR
    ): ByteArray? {
        // Blocks the calling thread in runBlocking for up to the timeout; the main thread is
        // refused with null.
        if (BleUtil.isMainThread()) {
            alogB("[AizoBtCommend] requestHex报错:发送报文处在主线程。返回不再往下")
            return null
        }
        try {
            return runBlocking {
                addCoroutineContext(coroutineContext)
                try {
                    withTimeout(timeout) {
                        requestHexAncs(requestParam, callBackCmd, Int.MIN_VALUE, channel)
                    }
                } finally {
                    removeCoroutineContext(coroutineContext)
                }
            }
        } catch (e: Throwable) {
            // On a timeout the pending key is removed so it cannot capture a later unrelated
            // reply. Other failures, and error codes that resume with null, also end in null.
            if (e is TimeoutCancellationException) {
                // 确保在超时时也移除回调
                val cmd = "hex${toHex(callBackCmd)}"
                alogB("requestCallbackMap 是否存在: ${requestCallbackMap.containsKey(cmd)}, remove")
                if (requestCallbackMap.containsKey(cmd)) {
                    requestCallbackMap.remove(cmd)
                }
                alogB("超时失败: removed - 是否存在: ${requestCallbackMap.containsKey(cmd)}")
            }
        }
        return null
    }

    private fun requestHex(
        requestParam: ByteArray,
        callBackCmd: ByteArray,
        uuid: String,
        listener: OnBleRequrestHexListener?,
        type: Int
    ) {
        alogB("【AizoBtCommend】-requestHex- with 5 param start! requestParam:${toHex(requestParam)},callBackCmd:${toHex(callBackCmd)},uuid:${uuid}")
        // Error codes passed to the listener: 8 on the main thread; 1 for empty or oversized input
        // or a failed write; 4 when the link is down; 2 for an exception. For example, after
        // close() the write MTU is 0, so any request gets 1.
        if (BleUtil.isMainThread()) {
            alogB("requestHex在主线程。返回错误8不再往下")
            listener?.onError(8, null)
            return
        }
        if (requestParam.isEmpty() || requestParam.size > getWriteMtu()) {
            alogB("requestHex 返回错误1不再往下,请求参数是否为空:${requestParam.isEmpty()},requestParam.size:${requestParam.size},writeMtu:${getWriteMtu()}")
            listener?.onError(1, null)
            return
        }
        // Only the device that matches workMode is checked here.
        if ((isBle() && !bleDe.isConnect()) || (isSpp() && !sppDe.isConnect())) {
            alogB("requestHex 返回错误4不再往下，ble是否连接:${bleDe.isConnect()}")
            listener?.onError(4, null)
            return
        }
        try {
            // RequestHexCallback is attached both to the packet and, through writeHex, to the
            // reply key, so the listener is answered when a reply or error arrives.
            val callBack = RequestHexCallback(listener, this, uuid)
            alogB("【AizoBtCommend】-requestHex- with 5 param 开始调用writeHex方法..")
            val pkg = writeHex(
                uuid, requestParam, callBackCmd, callBack, 0, type
            )
            // A serial number of 0 or more means the packet was queued, and the listener will be
            // answered later through RequestHexCallback.
            if (pkg != null && pkg.getSerialNumber() > -1) {
                return
            }
            listener?.onError(1, null)
        } catch (e: Throwable) {
            alogB("requestHex 调用writeHex发生异常:e:${e}")
            alog(e)
            listener?.onError(2, e)
        }
    }
}
