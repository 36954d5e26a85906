package com.bravotia.ring_sdk.adapter

import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.PowerStateCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import com.bravotia.ring_sdk.utils.DisconnectTerminal
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SerialQueue
import com.bravotia.ring_sdk.utils.SessionSupersededException
import java.util.concurrent.TimeoutException

// This file shows part 4 of 15 of the AndroidRingSDKAdapter class. This part covers
// the pairing-cache repair, timed-out connection cleanup, disconnect, battery query and device info handling.
// Members used here but declared in other parts:
//   val connectAttempt: Int
//   fun nativeLog(level: String, msg: String)
//   fun isConnected(): Boolean
//   private fun connectInternal(mac: String, restart: Boolean = false)
//   fun cancelPendingConnect()
//   fun cancelPairingCacheRepairWatchdog()
//   fun unregisterStaleBondReceiver()
//   fun saveConnectionState(state: String)
//   fun cancelReconnect()
//   fun postState(state: String, errorMessage: String? = null)
@Suppress("UNCHECKED_CAST", "DEPRECATION")
class AndroidRingSDKAdapter : RingSDKAdapter {

  companion object {
    private const val TAG = "RingSDK.Android"

  }

  private val mainHandler = Handler(Looper.getMainLooper())

  @Volatile private var initialized = false
  private var consecutiveFailures = 0
  private var lastStateName = "disconnected"
  @Volatile private var autoReconnectEnabled = true
  private val connectionEpoch = ConnectionEpoch()
  private var connectedMac: String? = null
  /** 已做过一次修复-重连的 MAC */
  private var pairingCacheRepairTriedMac: String? = null
  private var recoveryCleanupIntent: Int? = null
  private var pendingRecoveryMac: String? = null
  private var connectingIntent: Int? = null
  private var pendingConnectRunnable: Runnable? = null
  /** vendor bridge cleanup has not been positively confirmed for the active session. */
  private var vendorCleanupRequired = false
  @Volatile private var ppiTransportUncertain = false
  private var vendorRetriesOwned = false
  private var batteryRequestSequence = 0L
  private val pendingBatteryQueries = mutableSetOf<OnceGuard<Result<Map<String, Any>>>>()
  // 内部连接回调引用
  private var connectCallback: AizoDeviceConnectCallback? = null

  private fun repairPairingCacheAndReconnect(mac: String) {
    cleanupTimedOutConnection(mac) { finishPairingCacheRepair(mac) }
  }

  /**
   * Open the retry window immediately, but wait for the vendor disconnect
   * to finish before reconnecting.
   */
  private fun cleanupTimedOutConnection(mac: String, onClean: () -> Unit) {
    // Revoking first and then reading currentIntent gives this cleanup a fresh intent. Any earlier
    // callback compared against an older intent stops owning the session.
    connectionEpoch.revoke()
    val intent = connectionEpoch.currentIntent
    autoReconnectEnabled = true
    recoveryCleanupIntent = intent
    pendingRecoveryMac = null
    // This stays true until the vendor disconnect is positively confirmed. onFinished sets it to
    // !positive.
    vendorCleanupRequired = true
    // The delayed retry in finishPairingCacheRepair runs only while connectedMac still equals this
    // mac and connectingIntent still equals this intent. Both are set here for that check.
    connectedMac = mac
    connectingIntent = intent
    cancelBatteryQueries()
    cancelReconnect()
    cancelPendingConnect()
    cancelPairingCacheRepairWatchdog()
    unregisterStaleBondReceiver()
    try {
      BtHelper.pauseReconnect()
    } catch (_: Exception) {
    }
    try {
      ServiceSdkCommandV2.removeCallback(connectCallback)
    } catch (_: Exception) {
    }
    lastStateName = "connecting"
    saveConnectionState("connecting")
    postState("connecting")

    val terminal = DisconnectTerminal(
      postMain = { action -> mainHandler.post(action) },
      ownsSession = {
        initialized &&
          autoReconnectEnabled &&
          connectionEpoch.currentIntent == intent &&
          recoveryCleanupIntent == intent
      },
      isTransportAbsent = { !DeviceManager.isConnect() },
      onFallbackArmed = { vendorRetriesOwned = true },
      onFinished = { positive ->
        if (
          !initialized ||
          !autoReconnectEnabled ||
          connectionEpoch.currentIntent != intent ||
          recoveryCleanupIntent != intent
        ) {
          return@DisconnectTerminal
        }
        recoveryCleanupIntent = null
        val recoveryMac = pendingRecoveryMac
        pendingRecoveryMac = null
        vendorCleanupRequired = !positive
        if (positive) {
          nativeLog("I", "reason_code=connection_cleanup_confirmed intent=$intent bond_preserved=true")
          // A recovery MAC queued while cleanup was in flight takes priority over onClean. It also
          // clears the repair-tried marker, so that MAC can be repaired again.
          if (recoveryMac != null) {
            pairingCacheRepairTriedMac = null
            connectingIntent = null
            connectInternal(recoveryMac)
          } else {
            onClean()
          }
        } else {
          // Without confirmed cleanup no reconnect is attempted. The user is asked to toggle
          // system Bluetooth instead.
          connectingIntent = null
          lastStateName = "connectFailed"
          saveConnectionState("connectFailed")
          postState("connectFailed", "连接清理未完成，请关闭再开启系统蓝牙后重试")
          nativeLog("W", "reason_code=connection_cleanup_unconfirmed intent=$intent")
        }
      },
    )
    try {
      ServiceSdkCommandV2.disconnect(object : BCallback {
        override fun onFailed(code: Int, msg: String) = terminal.onFailed(code, msg)
        override fun onSuccess(result: Any?) = terminal.onSuccess(result)
      })
      // This bounds the wait for the vendor disconnect callback to 2,500 ms.
      mainHandler.postDelayed({ terminal.finish("timeout", false) }, 2_500)
    } catch (_: Exception) {
      terminal.finish("exception", false)
    }
  }

  /**
   * Any earlier pending connect is cancelled, so only one retry runnable is held in
   * pendingConnectRunnable.
   */
  private fun finishPairingCacheRepair(mac: String) {
        val intent = connectionEpoch.currentIntent
        cancelPendingConnect()
        lastStateName = "connecting"
        saveConnectionState("connecting")
        postState("connecting")
        // Wait before the retry so the failed connection can settle.
        val runnable = Runnable {
          pendingConnectRunnable = null
          // The retry is skipped if, during the 2,000 ms wait, the epoch moved, another connect
          // took connectingIntent, or connectedMac changed.
          if (
            !initialized ||
            !autoReconnectEnabled ||
            connectionEpoch.currentIntent != intent ||
            connectingIntent != intent ||
            connectedMac != mac
          ) {
            nativeLog(
              "D",
              "pairingCacheRepair: skip retry (autoReconnect=$autoReconnectEnabled " +
                "connectedMac=[redacted] expectedMac=[redacted])",
            )
            return@Runnable
          }
          nativeLog("I", "pairingCacheRepair: retrying connect([redacted]) with bond preserved")
          connectInternal(mac, restart = true)
        }
        pendingConnectRunnable = runnable
        mainHandler.postDelayed(runnable, 2_000)
  }

  override fun disconnect(completion: (Boolean) -> Unit) {
    // Revoking the epoch and clearing recoveryCleanupIntent makes a timed-out-connection cleanup
    // still in flight return without reconnecting.
    connectionEpoch.revoke()
    recoveryCleanupIntent = null
    pendingRecoveryMac = null
    connectingIntent = null
    try {
      BtHelper.pauseReconnect()
    } catch (_: Exception) {
    }
    cancelBatteryQueries()
    nativeLog("I", "disconnect(user-initiated) state=$lastStateName mac=[redacted]")
    autoReconnectEnabled = false
    consecutiveFailures = 0
    cancelReconnect()
    cancelPendingConnect()
    cancelPairingCacheRepairWatchdog()
    unregisterStaleBondReceiver()

    // This is captured now. If connectAttempt changes before the vendor answers, this terminal no
    // longer owns the session.
    val attempt = connectAttempt
    val terminal = DisconnectTerminal(
      postMain = { action -> mainHandler.post(action) },
      ownsSession = { attempt == connectAttempt },
      isTransportAbsent = { !DeviceManager.isConnect() },
      onFallbackArmed = { source ->
        nativeLog("I", "disconnect finished source=$source reason=disconnect_observed")
        try {
          ServiceSdkCommandV2.removeCallback(connectCallback)
        } catch (_: Exception) {
        }
        lastStateName = "disconnected"
        saveConnectionState("disconnected")
        postState("disconnected")
      },
      onFinished = { success ->
        if (success) {
          // The flags are cleared only on a confirmed disconnect. A timeout or failure leaves them
          // set.
          ppiTransportUncertain = false
          vendorCleanupRequired = false
        }
        completion(success)
      },
    )
    try {
      ServiceSdkCommandV2.disconnect(object : BCallback {
        override fun onFailed(code: Int, msg: String) {
          terminal.onFailed(code, msg)
        }
        override fun onSuccess(result: Any?) {
          terminal.onSuccess(result)
        }
      })
      mainHandler.postDelayed({ terminal.finish("timeout", withBestEffortCallback = false) }, 2_500)
    } catch (_: Exception) {
      nativeLog("W", "disconnect command failed reason=disconnect_command_failed")
      terminal.finish("exception", withBestEffortCallback = false)
    }
  }

  internal fun cancelBatteryQueries() {
    // Iterates over a copy, because completing a guard removes it from pendingBatteryQueries
    // inside onComplete.
    pendingBatteryQueries.toList().forEach { query -> query.call(Result.failure(SessionSupersededException())) }
  }

  override fun getBattery(completion: (Result<Map<String, Any>>) -> Unit) {
    // Session, generation and MAC are captured at call time. A disconnect or reconnect before the
    // posted block runs then counts as superseded.
    val session = SerialQueue.shared.captureContinuation()
    val generation = connectAttempt
    val expectedMac = connectedMac
    mainHandler.post {
      fun owns(): Boolean {
        if (
          !session() ||
          !initialized ||
          !isConnected() ||
          !connectionEpoch.permits(generation) ||
          expectedMac.isNullOrBlank() ||
          !expectedMac.equals(connectedMac, ignoreCase = true)
        ) return false
        // The BLE peer must also report the expected MAC. A failing lookup gives null and the
        // query is rejected.
        val peerMac = try {
          BtHelper.mac()
        } catch (_: Exception) {
          null
        }
        return expectedMac.equals(peerMac, ignoreCase = true)
      }
      if (!owns()) {
        completion(Result.failure(SessionSupersededException()))
        return@post
      }
      val requestId = ++batteryRequestSequence
      val startedAt = System.nanoTime()
      var cleanupOutcome = "pending"
      val guard = OnceGuard<Result<Map<String, Any>>> { result ->
        val alive = owns()
        batteryDiagnostic(
          requestId, generation, startedAt, cleanupOutcome,
          "battery_query_terminal", "terminal",
          if (!alive) "superseded" else if (result.isSuccess) "success" else if (result.exceptionOrNull() is TimeoutException) "timeout" else "error",
        )
        if (alive) completion(result) else completion(Result.failure(SessionSupersededException()))
      }
      val listener = object : PowerStateCallback {
        override fun onPowerState(power: Int, isCharging: Boolean) {
          // Hops to the main looper, where the timeout and the rest of this query's state are also
          // handled.
          mainHandler.post {
            guard.call(Result.success(mapOf("batteryLevel" to power, "isCharging" to isCharging)))
          }
        }
      }
      val timeout = Runnable { guard.call(Result.failure(TimeoutException("Battery query timed out"))) }
      guard.onComplete {
        mainHandler.removeCallbacks(timeout)
        pendingBatteryQueries.remove(guard)
        try {
          ServiceSdkCommandV2.unregisterPowerStateListener(listener)
          cleanupOutcome = "unregister_returned"
        } catch (_: Exception) {
          cleanupOutcome = "failed"
          batteryDiagnostic(requestId, generation, startedAt, cleanupOutcome, "battery_listener_cleanup_failed", "cleanup", "error")
        }
      }
      // The guard is added before the request is sent, so cancelBatteryQueries can reach a query
      // that is still waiting.
      pendingBatteryQueries.add(guard)
      batteryDiagnostic(requestId, generation, startedAt, cleanupOutcome, "battery_query_started", "started", "pending")
      mainHandler.postDelayed(timeout, 10_000)
      try {
        // The listener is registered before the request, so an immediate power-state reply is not
        // missed.
        ServiceSdkCommandV2.registerPowerStateListener(listener)
        ServiceSdkCommandV2.getInstantPowerState()
      } catch (error: Exception) {
        guard.call(Result.failure(error))
      }
    }
  }

  private fun batteryDiagnostic(
    requestId: Long,
    generation: Int,
    startedAt: Long,
    cleanupOutcome: String,
    reason: String,
    phase: String,
    outcome: String,
  ) {
    nativeLog(
      "D",
      "reason_code=$reason platform=android operation=getBattery resource_request_id=$requestId " +
        "generation=$generation phase=$phase outcome=$outcome " +
        "elapsed_ms=${(System.nanoTime() - startedAt) / 1_000_000} " +
        "pending_requests=${pendingBatteryQueries.size} cleanup_outcome=$cleanupOutcome",
    )
  }

  override fun getDeviceInfo(): Map<String, Any>? {
    // Returns null when not connected or when the vendor call throws. Returns a MAC-only map when
    // no snapshot exists.
    if (!isConnected()) return null
    return try {
      val aboutInfo = DeviceManager.getWatchAbout()
      if (aboutInfo != null) {
        // A snapshot from a different peer is not passed on. Only the adapter's own MAC is
        // returned, with an empty softwareVersion.
        if (connectedMac.isNullOrBlank() || !connectedMac.equals(aboutInfo.mac, ignoreCase = true)) {
          nativeLog("W", "getDeviceInfo rejected reason=snapshot_peer_mismatch")
          return mapOf("macAddress" to (connectedMac ?: ""), "softwareVersion" to "")
        }
        val softwareVersion = aboutInfo.sfVersion.orEmpty()
        val hardwareVersion = aboutInfo.hwVersion.orEmpty()
        nativeLog("I", "getDeviceInfo source=WatchAbout firmware_present=${softwareVersion.isNotBlank()}")
        mapOf(
          "softwareVersion" to softwareVersion,
          "hardwareVersion" to hardwareVersion,
          "storageCapacity" to 0,
          "projectCode" to aboutInfo.hwModel.orEmpty(),
          "serialNumber" to aboutInfo.serialNumber.orEmpty(),
          "macAddress" to aboutInfo.mac.orEmpty(),
          "brandName" to "",
          "resVersion" to aboutInfo.resVersion.orEmpty(),
        )
      } else {
        // 回退：最少返回 MAC 地址
        mapOf("macAddress" to (connectedMac ?: ""), "softwareVersion" to "")
      }
    } catch (e: Exception) {
      Log.e(TAG, "getDeviceInfo failed")
      null
    }
  }
}
