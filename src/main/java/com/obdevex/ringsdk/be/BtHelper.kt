/*
 * Singleton that owns the one active AizoBtCommend device link and sends every request through it.
 * connect() reuses the instance when the MAC matches. Otherwise it builds a new instance, attaches
 * the internal hooks with addOldLis (connection, reconnect, other-hex, auth and sync) and starts
 * connecting. replaceBtDevice swaps in an instance made elsewhere. Connection events come back
 * through BtConnectCallback, which posts to the LiveData fields and fans out to callbackList,
 * while BtReconnectCallback counts reconnects in reconState. The request wrappers do nothing, or
 * return null or false, while no instance exists.
 */
package com.obdevex.ringsdk.be

import android.bluetooth.BluetoothDevice
import androidx.lifecycle.MutableLiveData
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.callback.OnBtAuthListener
import com.obdevex.aizo.commend.callback.OnBtSynchListener
import com.obdevex.aizo.commend.callback.OnDeviceOtherHexListener
import com.obdevex.aizo.commend.callback.OnOriginalHexListener
import com.obdevex.aizo.ext.macToDevice
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.core.BeDataReceive
import com.obdevex.ringsdk.ext.logIx
import kotlinx.coroutines.delay

/**
 * 蓝牙连接辅助
 */
object BtHelper {
    /**
     * Passed to AizoBtCommend for workMode 1. The SPP value below equals it, so both modes pass
     * 15.
     */
    const val RECONNECT_LONG_MIN = 15
    val RECONNECT_LONG_MIN_SPP = RECONNECT_LONG_MIN

    val BT_RESPONSE_WAIT_TIME = 15 * 1000L                  //蓝牙数据响应等待时间

    /**
     * Posted by connect() and BtConnectCallback with Connecting, Connected, DisConnected or
     * Fail(state).
     */
    val connectStatus = MutableLiveData<ConnectStatus>()    //蓝牙连接状态live
    val bondStatus = MutableLiveData<Boolean>()    //蓝牙配对状态live
    val connectLive = MutableLiveData<Boolean>()   //蓝牙连接live

    /**
     * Kept in registration order; addCallback adds each listener at most once.
     */
    internal val callbackList = mutableListOf<AizoDeviceConnectCallback>()    //连接监听回调list

    /**
     * Null until the first connect(), replaced when connecting to a different MAC or by
     * replaceBtDevice, and set to null by destroy().
     */
    private var aizoBtCommend: AizoBtCommend? = null //蓝牙命令对象

    /**
     * Set by every connect() call that passes the MAC check, even when that call then returns
     * early; exposed as connectedDevice.
     */
    private var connectDev: BluetoothDevice? = null //当前连接的蓝牙

    private const val VENDOR_ID = "YOUR_VENDOR_ID"//vendorId

    /**
     * 设备其它数据返回监听，转交给BeDataReceive处理
     */
    private val otherHexLis: OnDeviceOtherHexListener = object : OnDeviceOtherHexListener {
        // Every payload is forwarded whatever its size, with an empty string as the first
        // argument.
        override fun sendHex(data: ByteArray) {
            "otherHexLis sendHex".logIx("")
            when (data.size) {
                else -> {
                    BeDataReceive.cmdCommand("", data)
                }
            }
        }
    }

    //蓝牙认证核验监听，转发给onBtAuthListener
    private val onRealBtAuthListener = object : OnBtAuthListener {
        /**
         * 开始核验
         */
        override fun authStart() {
            // This relay object is the one installed on the SDK, so swapping the public
            // onBtAuthListener needs no rebinding; while that is null the event is dropped.
            onBtAuthListener?.authStart()
        }

        /**
         * 核验结果
         */
        override fun authResult(result: Int) {
            onBtAuthListener?.authResult(result)
        }
    }

    var onBtAuthListener: OnBtAuthListener? = null

    /**
     * 蓝牙参数同步监听
     */
    private val onRealBtSynchListener = object : OnBtSynchListener {
        /**
         * 参数同步结果
         */
        override fun synchResult(isSuccess: Boolean) {
            // Forwarded to the public onBtSynchListener; dropped while it is null.
            onBtSynchListener?.synchResult(isSuccess)
        }
    }

    var onBtSynchListener: OnBtSynchListener? = null

    //默认的基本监听
    private val oldConnectCallback by lazy { BtConnectCallback() }
    private val reconnectCallback by lazy { BtReconnectCallback() }

    private val mapAizoBtCommend = mutableMapOf<String, AizoBtCommend>()

    val currentBtCommend: AizoBtCommend?
        get() {
            getCurrentMac().replace(":", "").uppercase()
            // Returns null when the map has no entry under the key getCurrentMac() returns.
            return if (mapAizoBtCommend.containsKey(getCurrentMac())) mapAizoBtCommend[getCurrentMac()] else null
        }

    /**
     * Stays at 0 after a reset. BtReconnectCallback moves it 0→1→2 on successive reconnect events
     * and then holds it at 2. It is reset by connect(), by disconnect and by connection errors.
     */
    var reconState = 0

    /**切换设备时的蓝牙主动断开状态 */
    var userIntercept: Boolean = false

    /**
     * With isClean true it detaches all five hooks; with false it attaches them. Detach before
     * dropping an instance so the old link's events no longer reach this shared state.
     */
    private fun addOldLis(aizo: AizoBtCommend, isClean: Boolean = false) {
        if (isClean) {
            aizo.removeCallback(oldConnectCallback)
            aizo.removeReconnectCallback(reconnectCallback)
        } else {
            aizo.addCallback(oldConnectCallback)
            aizo.addReconnectCallback(reconnectCallback)
        }
        aizo.otherHexLis = if (isClean) null else otherHexLis
        aizo.onBtAuthListener = if (isClean) null else onRealBtAuthListener
        aizo.onBtSynchListener = if (isClean) null else onRealBtSynchListener
    }

    fun isNull(): Boolean {
        return aizoBtCommend == null
    }

    /**
     * Compares case-insensitively and is false with no instance. connect() compares MACs with ==,
     * so "aa:…" and "AA:…" count as different devices there.
     */
    fun isEquals(mac: String) = aizoBtCommend?.mac?.equals(mac, ignoreCase = true) == true

    fun mac(): String? = aizoBtCommend?.mac ?: null

    fun isConnect() = aizoBtCommend?.isConnect ?: false

    fun addCallback(callback: AizoDeviceConnectCallback) {
        if (!callbackList.contains(callback)) {
            callbackList.add(callback)
        }
    }

    fun removeCallback(callback: AizoDeviceConnectCallback) {
        if (callbackList.contains(callback)) {
            callbackList.remove(callback)
        }
    }

    fun cleanCallback() {
        if (callbackList != null && callbackList.isNotEmpty()) {
            callbackList.clear()
        }
        aizoBtCommend?.cleanCallback()
    }

    @JvmOverloads
    @Synchronized
    fun connect(mac: String, workMode: Int = 1, bluetoothDevice: BluetoothDevice? = null, reconnect: Boolean = true) {
        // For example "AABBCC" (no colon) returns here with no state changed, as do blank MACs and
        // calls made while a device switch is in progress.
        if (mac.isBlank() || !mac.contains(":") || userIntercept) {
            "---------->connect mac:$mac,userIntercept:$userIntercept".logIx()
            return
        }
        // The caller's device wins; otherwise one is derived from the MAC.
        connectDev = bluetoothDevice ?: mac.macToDevice()
        //判断当前连接的是否是这个mac,当前连接上,直接返回;
        if (aizoBtCommend?.mac == mac && isConnect()) {
            "---------->connect mac:$aizoBtCommend?.isConnect():${isConnect()}".logIx()
            return
        }
        // Reset before either path below, so a fresh connection attempt starts the reconnect count
        // at 0.
        cleanReconnectState()
        // Same MAC but not yet connected: the instance is reused. Only the connection callback is
        // reattached here, not the other hooks.
        if (aizoBtCommend != null && aizoBtCommend?.mac == mac) {
            //处理切换连接
            aizoBtCommend?.addCallback(oldConnectCallback)
            if (aizoBtCommend?.isConnect == true) {
                connectStatus.postValue(ConnectStatus.Connected)
                "---------->已连接".logIx("")
            } else {
                connectStatus.postValue(ConnectStatus.Connecting)
                aizoBtCommend?.connect()
                "---------->正在连接".logIx("")
            }
            return
        }
        "继续执行创建连接".logIx("")
        connectStatus.postValue(ConnectStatus.Connecting)
        //实例化蓝牙命令对象
        aizoBtCommend?.let {
            addOldLis(it, true)
            it.disconnect()
        }
        aizoBtCommend = null
        // workMode 2 selects mode 2 with RECONNECT_LONG_MIN_SPP; any other value, such as 0 or 3,
        // becomes mode 1 with RECONNECT_LONG_MIN. bluetoothDevice is passed as given and may be
        // null.
        aizoBtCommend = AizoBtCommend(mac, bluetoothDevice,
            when (workMode) {
                2 -> 2
                else -> 1
            }, reconnect,
            when (workMode) {
                2 -> RECONNECT_LONG_MIN_SPP
                else -> RECONNECT_LONG_MIN
            }, VENDOR_ID, false)

        "********** 设置AIZO SDK的APP初始化参数 **********".logIx()
        //AIZO SDK的APP初始化参数
        initBtSdk(LocalSave.appName, LocalSave.appPackageName, LocalSave.country, LocalSave.language, LocalSave.btConnectId)
        //手环/手表的监听设置
        aizoBtCommend?.let { addOldLis(it) }
        "开始链接".logIx("")
        aizoBtCommend?.connect()
    }

    fun disconnect() {
        runCatching {
            // Reporting the disconnect locally first updates the LiveData and listeners even when
            // no instance exists. If this call throws, runCatching skips the SDK disconnect.
            oldConnectCallback.disconnect()
            aizoBtCommend?.disconnect()
        }
    }

    /**
     * Suspends for 200 after disconnecting, before the old instance's hooks are removed. A null
     * argument leaves no instance, and the state is then reported as disconnected.
     */
    suspend fun replaceBtDevice(replaceAizoBtCommend: AizoBtCommend? = null) {
        disconnect()
        delay(200)
        aizoBtCommend?.let {
            "清除监听器".logIx("")
            addOldLis(it, true)
        }
        aizoBtCommend = replaceAizoBtCommend
        // Reconnecting resumes on the new instance before its hooks are attached.
        if (null != replaceAizoBtCommend) replaceAizoBtCommend.continueReconnect()
        aizoBtCommend?.let {
            "添加监听器".logIx("")
            addOldLis(it, false)
        }
        // Replays the new instance's current state through BtConnectCallback so the LiveData and
        // listeners match it.
        if (aizoBtCommend?.isConnect == true) {
            "连接了重走监听器".logIx("")
            oldConnectCallback.connect()
        } else {
            "断开了重走监听器".logIx("")
            oldConnectCallback.disconnect()
        }
    }

    /**
     * Keeps callbackList and leaves the hooks attached to the dropped instance; cleanCallback
     * clears the list.
     */
    fun destroy() = kotlin.run {
        disconnect()
        aizoBtCommend = null
    }

    fun cleanReconnectState() = kotlin.run { reconState = 0;"cleanReconnectState".logIx("") }

    @Synchronized
    fun reConnect(){
        // Does nothing during a device switch, while connected, or (through the let below) when no
        // instance exists.
        if (userIntercept || aizoBtCommend?.isConnect == true) {
            return
        }
        aizoBtCommend?.let {
            "reConnect".logIx("")
            aizoBtCommend?.let { commend ->
                addOldLis(commend)
                commend.connect()
            }
        }
    }

    val connectedDevice: BluetoothDevice?
        get() = connectDev

    fun initBtSdk(appName: String, appPackId: String, country: String, language: String, btConnectId: String) {
        if (aizoBtCommend != null) {
            "********** 有aizoBtCommend对象,设置AIZO SDK参数: appName=$appName, appPackageName=$appPackId, country=$country, language=$language, btConnectId=$btConnectId **********".logIx()
            // The parameters reach only the instance that exists now; an instance created later
            // needs another call.
            aizoBtCommend?.initSdk(appName, appPackId, country, language, btConnectId)
        } else "********** 没有aizoBtCommend对象 **********".logIx()
    }

    /**
     * 请求高优先级数据传输
     */
    fun requestConnectionPriority() {
        aizoBtCommend?.requestConnectionPriority()
    }

    fun pauseReconnect() {
        aizoBtCommend?.pauseReconnect()
    }

    /** The BLE link's RSSI, or null when there is no BLE link. */
    fun readRssi(listener: (Int?) -> Unit) {
        val commend = aizoBtCommend
        if (commend != null && commend.isBle()) commend.bleDe.readRssi(listener) else listener(null)
    }

    fun continueReconnect() {
        aizoBtCommend?.continueReconnect()
    }

    /**
     * 发送数据，不等待返回
     */
    fun requestVoid(requestParam: ByteArray) {
        aizoBtCommend?.requestHex(requestParam)
    }

    fun requestHex(requestParam: ByteArray, callBackCmd: ByteArray, timeout: Long, channel: String): ByteArray? {
        // Writes on the instance's HEX_WRITE_STR_ECG channel and returns null when no instance
        // exists.
        return aizoBtCommend?.requestHex(requestParam, callBackCmd, timeout, aizoBtCommend!!.HEX_WRITE_STR_ECG)
    }

    fun requestHex(requestParam: ByteArray, callBackCmd: ByteArray, channel: String): ByteArray? {
        return  aizoBtCommend?.requestHex(requestParam, callBackCmd, aizoBtCommend!!.HEX_WRITE_STR_ECG)
    }

    fun requestHex(requestParam: ByteArray, channel: String) {
        aizoBtCommend?.requestHex(requestParam, aizoBtCommend!!.HEX_WRITE_STR_ECG)
    }

    /**
     * 发送数据，不等待返回
     */
    fun requestHex(requestParam: ByteArray) {
        aizoBtCommend?.requestHex(requestParam)
    }
    fun requestHex(requestParam: ByteArray, callBackCmd: Int): ByteArray? {
        // The Int reply command is converted with toByteBig before matching.
        return aizoBtCommend?.requestHex(requestParam, callBackCmd.toByteBig())
    }

    /**
     * 发送数据，返回原始数据由onOriginalHexListener回调
     */
    fun requestOriginalHex(requestParam: ByteArray) = aizoBtCommend?.requestOriginalHex(requestParam) ?: false

    /**
     * 设置原始数据回调监听
     */
    fun setOnOriginalHexListener(onOriginalHexListener: OnOriginalHexListener?) {
        // Stored on the current instance only, so after connect() builds a new instance or
        // replaceBtDevice runs it must be set again.
        aizoBtCommend?.let { it.originalHexLis = onOriginalHexListener }
    }

    /**
     * 同步接口,通过返回值获取返回的数据,没有数据时返回null
     */
    fun requestHex(requestParam: ByteArray, callBackCmd: ByteArray, timeout: Long): ByteArray? {
        // Also returns null when no instance exists.
        return aizoBtCommend?.requestHex(requestParam, callBackCmd, timeout)
    }

    fun requestHex(requestParam: ByteArray, callBackCmd: ByteArray): ByteArray? {
        // Null when no instance exists.
        return aizoBtCommend?.requestHex(requestParam, callBackCmd)
    }

}
