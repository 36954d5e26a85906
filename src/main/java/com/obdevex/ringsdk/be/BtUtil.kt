package com.obdevex.ringsdk.be

import android.annotation.SuppressLint
import android.app.Application
import android.bluetooth.BluetoothManager
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.bean.ExBluetoothDevice
import com.obdevex.ringsdk.callback.OnBluetoothSearchListener
import com.obdevex.ringsdk.ext.logIx

/**
 * 低功耗蓝牙扫描：只上报广播了 Constant.uuidFindList 中服务UUID的设备
 */
@SuppressLint("MissingPermission")
object BtUtil {

    private var app: Application? = null

    private var scanner: BluetoothLeScanner? = null
    private var scanCallback: ScanCallback? = null
    private var listener: OnBluetoothSearchListener? = null

    private val handler by lazy { Handler(Looper.getMainLooper()) }
    private val timeoutTask = Runnable { stopSearch() }

    fun init(app: Application) {
        this.app = app
    }

    /**
     * 开始扫描
     * @param timeout 扫描时长（秒），为空或不大于0时一直扫描到 stopSearch
     * @param filterNameList 设备名称过滤（名称包含其中之一，忽略大小写），为空时不过滤
     * @param keepOnce 同一设备只上报一次
     */
    fun searchBe(
        ctx: AppCompatActivity?,
        timeout: Int?,
        filterNameList: List<String>,
        keepOnce: Boolean,
        lis: OnBluetoothSearchListener
    ) {
        stopSearch()
        val context: Context? = ctx ?: app
        val leScanner = (context?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager)
            ?.adapter?.bluetoothLeScanner
        lis.start()
        if (leScanner == null) {
            "蓝牙不可用，无法扫描".logIx("searchBe")
            lis.end()
            return
        }
        val uuids = Constant.uuidFindList
        val reported = mutableSetOf<String>()
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                val record = result.scanRecord
                val uuid = record?.serviceUuids?.map { it.uuid }?.firstOrNull { it in uuids } ?: return
                val name = record.deviceName ?: result.device.name ?: ""
                if (filterNameList.isNotEmpty() && filterNameList.none { name.contains(it, true) }) return
                val address = result.device.address
                if (keepOnce && !reported.add(address)) return
                // 16位服务UUID的第一位为设备类型（DF31 戒指 D，CF31 手环 C）
                val type = uuid.toString()[4].uppercaseChar()
                lis.search(ExBluetoothDevice(name, address, type, result.device, result))
            }

            override fun onScanFailed(errorCode: Int) {
                "扫描失败 errorCode=$errorCode".logIx("searchBe")
                stopSearch()
            }
        }
        scanner = leScanner
        scanCallback = callback
        listener = lis
        val settings = ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build()
        leScanner.startScan(null, settings, callback)
        if (timeout != null && timeout > 0) {
            handler.postDelayed(timeoutTask, timeout * 1000L)
        }
    }

    /**
     * 停止扫描，通知监听扫描结束
     */
    fun stopSearch() {
        handler.removeCallbacks(timeoutTask)
        val callback = scanCallback ?: return
        runCatching { scanner?.stopScan(callback) }
        scanCallback = null
        scanner = null
        listener?.end()
        listener = null
    }
}
