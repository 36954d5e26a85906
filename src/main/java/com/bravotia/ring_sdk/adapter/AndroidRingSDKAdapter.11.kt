package com.bravotia.ring_sdk.adapter

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.IntentFilter
import android.os.Handler
import android.os.Looper
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.DeviceSmartTouchMode
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.ICallback
import com.bravotia.ring_sdk.utils.OnceGuard

/**
 * Android RingSDKAdapter 实现 — 封装 ServiceSdkCommandV2
 */
class AndroidRingSDKAdapter : RingSDKAdapter {

    private var appContext: Context? = null
    /**
     * Handler on the main looper: completions are posted here and timeouts are scheduled here.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    companion object

    // MARK: - Touch

    override fun setTouchState(state: Map<String, Any>, completion: (Result<Boolean>) -> Unit) {
        // The not-connected failure is reported synchronously on the caller's thread, unlike SDK
        // results, which are posted.
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Number accepts Int, Long or Double from the channel. A missing or non-numeric mode
        // becomes 0, and a fractional one is truncated, e.g. 2.7 → 2.
        val dartMode = (state["mode"] as? Number)?.toInt() ?: 0
        // A missing or non-Boolean enabled value counts as on.
        val enabled = state["enabled"] as? Boolean ?: true
        val touchAppSwitch = if (enabled) 1 else 0

        // Dart mode 到 Android DeviceSmartTouchMode 的映射
        val androidMode = dartTouchModeToAndroid(dartMode)

        // copy starts from a fresh DeviceSmartTouchMode, so every field other than these two keeps
        // that instance's value.
        val deviceMode = DeviceSmartTouchMode().copy(
            touchAppSwitch = touchAppSwitch,
            touchMode = androidMode
        )

        // The SDK callback and the 10 s timeout below both report through this guard. The result
        // is always posted to the main thread. Every ring command below follows the same pattern.
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        nativeLog("I", "setTouchState: dartMode=$dartMode, androidMode=$androidMode, enabled=${touchAppSwitch != 0}, touchAppSwitch=${deviceMode.touchAppSwitch}, touchMode=${deviceMode.touchMode}")
        ServiceSdkCommandV2.setDeviceSmartTouchMode(deviceMode, object : BCallback() {
            override fun result(success: Boolean) {
                nativeLog("I", "setTouchState result: $success")
                once.call(Result.success(success))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchState timed out"))) }, 10000)
    }

    override fun getTouchSensitivity(completion: (Result<String>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<String>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchVideoOpMode(
            object : ICallback<com.obdevex.ringsdk.bean.DeviceSmartVideoTouch>() {
                override fun result(value: com.obdevex.ringsdk.bean.DeviceSmartVideoTouch?) {
                    // Ring codes: 0 medium, 1 fast, 2 slow. A null reply or an unknown code reads
                    // as "medium".
                    val mode = value?.mode ?: 0
                    val result = when (mode) {
                        0 -> "medium"
                        1 -> "fast"
                        2 -> "slow"
                        else -> "medium"
                    }
                    once.call(Result.success(result))
                }
            }
        )
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchSensitivity timed out"))) }, 10000)
    }

    override fun setTouchSensitivity(mode: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Only "slow" sends 2. Every other string, including "medium" and unknown values, sends 1.
        val androidMode = when (mode) {
            "slow" -> 2
            "fast" -> 1
            else -> 1
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.sendTouchVideoOpMode(androidMode, object : ICallback<Boolean>() {
            // A null reply counts as false, the same as an explicit failure.
            override fun result(value: Boolean?) {
                once.call(Result.success(value == true))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchSensitivity timed out"))) }, 10000)
    }

    override fun getTouchSleepStatus(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchSleepSwitch(object : ICallback<com.obdevex.ringsdk.bean.TouchSleepSwitch>() {
            override fun result(value: com.obdevex.ringsdk.bean.TouchSleepSwitch?) {
                // A null reply reads as off; only a switch value of 1 means on.
                once.call(Result.success(value?.switch == 1))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchSleepStatus timed out"))) }, 10000)
    }

    override fun setTouchSleepStatus(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchSleepSwitch(if (enabled) 1 else 0, object : ICallback<Boolean>() {
            override fun result(value: Boolean?) {
                once.call(Result.success(value == true))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchSleepStatus timed out"))) }, 10000)
    }

    override fun getTouchWorkingState(completion: (Result<String>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<String>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchWorkState(object : ICallback<com.obdevex.ringsdk.bean.DeviceWorkingState>() {
            override fun result(value: com.obdevex.ringsdk.bean.DeviceWorkingState?) {
                // A null reply or an unrecognized state reads as "awake".
                val stateStr = when (value?.state) {
                    com.obdevex.ringsdk.bean.DeviceWorkingState.AWAKE -> "awake"
                    com.obdevex.ringsdk.bean.DeviceWorkingState.SLEEP -> "sleep"
                    else -> "awake"
                }
                once.call(Result.success(stateStr))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchWorkingState timed out"))) }, 10000)
    }

    override fun setTouchWorkingState(state: String, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        // Only the exact string "sleep" sends 1; anything else sends 0.
        val androidState = if (state == "sleep") 1 else 0
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchWorkState(androidState, object : ICallback<Boolean>() {
            override fun result(value: Boolean?) {
                once.call(Result.success(value == true))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchWorkingState timed out"))) }, 10000)
    }

    override fun getTouchEventReporting(completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getTouchEventReportSwitch(object : ICallback<com.obdevex.ringsdk.bean.TouchEventReportSwitch>() {
            override fun result(value: com.obdevex.ringsdk.bean.TouchEventReportSwitch?) {
                once.call(Result.success(value?.switch == 1))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getTouchEventReporting timed out"))) }, 10000)
    }

    override fun setTouchEventReporting(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setTouchEventReportSwitch(if (enabled) 1 else 0, object : ICallback<Boolean>() {
            override fun result(value: Boolean?) {
                once.call(Result.success(value == true))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setTouchEventReporting timed out"))) }, 10000)
    }

    // MARK: - Pair

    override fun pairDevice(mac: String, completion: (Result<Boolean>) -> Unit) {
        nativeLog("I", "pairDevice: mac=[redacted]")
        try {
            // With no appContext the manager is null, so this path reports "Bluetooth not
            // available".
            val bluetoothManager = appContext?.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter
            if (bluetoothAdapter == null) {
                nativeLog("E", "pairDevice: Bluetooth not available")
                completion(Result.failure(Exception("Bluetooth not available")))
                return
            }
            // A string that is not a valid MAC makes this throw IllegalArgumentException, which
            // the outer catch turns into a failure result.
            val device = bluetoothAdapter.getRemoteDevice(mac)
            if (device == null) {
                nativeLog("E", "pairDevice: Device not found for mac=[redacted]")
                completion(Result.failure(Exception("Device not found")))
                return
            }
            // 已配对则直接返回成功
            if (device.bondState == BluetoothDevice.BOND_BONDED) {
                nativeLog("I", "pairDevice: already bonded, mac=[redacted]")
                completion(Result.success(true))
                return
            }
            // Shared by the receiver and the timeout so that only the first of them reports. Both
            // run on the main thread: the receiver because it is registered without a handler, the
            // timeout because it is posted to mainHandler.
            var resolved = false
            // Declared before the timeout runnable so the runnable can unregister it. It is
            // assigned only after the runnable exists.
            var receiver: BroadcastReceiver? = null
            // Runs on the main thread after 30 s. Unregistering is wrapped because the receiver
            // may already be gone.
            val timeoutRunnable = Runnable {
                if (resolved) return@Runnable
                resolved = true
                nativeLog("W", "pairDevice: timed out after 30s, mac=[redacted]")
                try {
                    receiver?.let { appContext?.unregisterReceiver(it) }
                } catch (_: Exception) {}
                mainHandler.post {
                    completion(Result.failure(Exception("Pairing timed out")))
                }
            }
            // 注册 BroadcastReceiver 监听配对结果
            val filter = IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
            // Only BOND_BONDED or a BONDING→NONE transition settles the result. Other transitions,
            // such as NONE→BONDING, are logged and the receiver keeps waiting.
            receiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: android.content.Intent?) {
                    val action = intent?.action ?: return
                    if (action == BluetoothDevice.ACTION_BOND_STATE_CHANGED) {
                        val dev = intent.getParcelableExtra<BluetoothDevice>(BluetoothDevice.EXTRA_DEVICE)
                        // The broadcast covers every device, so events for other addresses are
                        // dropped.
                        if (dev?.address != mac) return
                        val bondState = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_NONE)
                        val previousBondState = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_NONE)
                        nativeLog("I", "pairDevice: bond state changed previous=$previousBondState new=$bondState, mac=[redacted]")
                        if (bondState == BluetoothDevice.BOND_BONDED) {
                            if (!resolved) {
                                resolved = true
                                mainHandler.removeCallbacks(timeoutRunnable)
                                try {
                                    context?.unregisterReceiver(this)
                                } catch (_: Exception) {}
                                nativeLog("I", "pairDevice: bond success, mac=[redacted]")
                                // Called directly, since onReceive already runs on the main
                                // thread; the timeout path posts instead.
                                completion(Result.success(true))
                            }
                        } else if (previousBondState == BluetoothDevice.BOND_BONDING && bondState == BluetoothDevice.BOND_NONE) {
                            if (!resolved) {
                                resolved = true
                                mainHandler.removeCallbacks(timeoutRunnable)
                                try {
                                    context?.unregisterReceiver(this)
                                } catch (_: Exception) {}
                                nativeLog("E", "pairDevice: bond failed (BONDING→NONE), mac=[redacted]")
                                // A cancelled or rejected pairing is reported as success(false),
                                // not as a failure, so callers can tell it apart from errors and
                                // timeouts.
                                completion(Result.success(false))
                            }
                        }
                    }
                }
            }
            // The receiver is registered and the 30 s timeout armed before createBond, so a bond
            // change arriving right after the call is not missed.
            appContext?.registerReceiver(receiver, filter)
            mainHandler.postDelayed(timeoutRunnable, 30000)
            // 发起配对
            nativeLog("I", "pairDevice: calling createBond for mac=[redacted]")
            try {
                // false means the request never started and no broadcast will settle the result,
                // so the receiver and timeout are torn down here.
                val started = device.createBond()
                if (!started) {
                    nativeLog("E", "pairDevice: createBond returned false for mac=[redacted]")
                    mainHandler.removeCallbacks(timeoutRunnable)
                    try {
                        appContext?.unregisterReceiver(receiver)
                    } catch (_: Exception) {}
                    completion(Result.failure(Exception("Failed to start pairing")))
                }
            } catch (e: SecurityException) {
                // The original exception message is not passed on; callers always get the fixed
                // permission message.
                nativeLog("E", "pairDevice: SecurityException - ${e.javaClass.simpleName}")
                mainHandler.removeCallbacks(timeoutRunnable)
                try {
                    appContext?.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                completion(Result.failure(Exception("Missing BLUETOOTH_ADMIN permission")))
            } catch (e: Exception) {
                nativeLog("E", "pairDevice: Exception - ${e.javaClass.simpleName}")
                mainHandler.removeCallbacks(timeoutRunnable)
                try {
                    appContext?.unregisterReceiver(receiver)
                } catch (_: Exception) {}
                completion(Result.failure(e))
            }
        } catch (e: SecurityException) {
            nativeLog("E", "pairDevice: SecurityException - ${e.javaClass.simpleName}")
            completion(Result.failure(Exception("Missing BLUETOOTH_ADMIN permission")))
        } catch (e: Exception) {
            nativeLog("E", "pairDevice: Exception - ${e.javaClass.simpleName}")
            completion(Result.failure(e))
        }
    }

    // MARK: - SOS

    override fun getSOSState(completion: (Result<Map<String, Any>>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Map<String, Any>>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.getSosState(object : ICallback<com.obdevex.ringsdk.bean.DeviceSOS>() {
            override fun result(value: com.obdevex.ringsdk.bean.DeviceSOS?) {
                // A null reply reports SOS as disabled.
                val enabled = value?.isOn ?: false
                once.call(Result.success(mapOf("enabled" to enabled)))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("getSOSState timed out"))) }, 10000)
    }

    override fun setSOSState(enabled: Boolean, completion: (Result<Boolean>) -> Unit) {
        if (!isConnected()) {
            completion(Result.failure(Exception("Ring not connected")))
            return
        }
        val once = OnceGuard<Result<Boolean>> { result -> mainHandler.post { completion(result) } }
        ServiceSdkCommandV2.setSosState(if (enabled) 1 else 0, object : ICallback<Boolean>() {
            override fun result(value: Boolean?) {
                once.call(Result.success(value == true))
            }
        })
        mainHandler.postDelayed({ once.call(Result.failure(Exception("setSOSState timed out"))) }, 10000)
    }

}
