package com.bravotia.ring_sdk.adapter

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.bean.FileUploadStateBean
import com.obdevex.ringsdk.bean.OpusFileBean
import com.obdevex.ringsdk.bean.VoiceRecordResultBean
import com.obdevex.ringsdk.bean.devicesetting.VoiceRecordSettingResult
import com.obdevex.ringsdk.callback.VoiceRecordCallback
import com.obdevex.ringsdk.callback.VoiceRecordParamCallback
import com.bravotia.ring_sdk.utils.ConnectionEpoch
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale

class AndroidRingSDKAdapter : RingSDKAdapter {

    companion object {
        private const val TAG = "RingSDK.Android"
    }

    // ---------------------------------------------------------------------------
    // Context & State
    // ---------------------------------------------------------------------------

    internal var appContext: Context? = null
    internal val mainHandler = Handler(Looper.getMainLooper())

    @Volatile
    private var initialized = false
    @Volatile
    internal var autoReconnectEnabled = true
    internal val connectionEpoch = ConnectionEpoch()

    // Connection bookkeeping
    internal var connectedMac: String? = null
    internal var connectingIntent: Int? = null
    internal var pairingCacheRepairTriedMac: String? = null
    private var pendingRecoveryMac: String? = null
    private var recoveryCleanupIntent: Int? = null

    // Callbacks
    private var onScanResult: ((List<Map<String, Any?>>) -> Unit)? = null
    private var onConnectionStateChanged: ((Map<String, Any?>) -> Unit)? = null
    private var onAudioReceiveProgress: ((Map<String, Any?>) -> Unit)? = null
    private var onAudioReceiveCompletion: ((Map<String, Any?>) -> Unit)? = null

    // Received opus files, keyed by file name
    private val opusFileBeanCache = mutableMapOf<String, OpusFileBean>()

    // Bluetooth adapter state change receiver
    private var btStateReceiver: android.content.BroadcastReceiver? = null
    private var btOnReconnectRunnable: Runnable? = null

    private fun registerBtStateReceiver() {
        // Registration is idempotent; a second call while a receiver exists does nothing.
        if (btStateReceiver != null) return
        val ctx = appContext ?: return
        val receiver = object : android.content.BroadcastReceiver() {
            override fun onReceive(context: android.content.Context, intent: android.content.Intent) {
                if (intent.action != android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED) return
                val state = intent.getIntExtra(
                    android.bluetooth.BluetoothAdapter.EXTRA_STATE,
                    android.bluetooth.BluetoothAdapter.ERROR,
                )
                when (state) {
                    android.bluetooth.BluetoothAdapter.STATE_OFF -> {
                        // With the adapter off, every pending connect, recovery and cache-repair
                        // step is cleared so none of them fires against a dead adapter.
                        recoveryCleanupIntent = null
                        pendingRecoveryMac = null
                        connectingIntent = null
                        pairingCacheRepairTriedMac = null
                        connectionEpoch.observeLinkLoss()
                        cancelBatteryQueries()
                        nativeLog("I", "BT state: STATE_OFF — sending bluetoothOff, cancelling reconnects")
                        cancelReconnect()
                        cancelPendingConnect()
                        cancelPairingCacheRepairWatchdog()
                        // A reconnect scheduled by an earlier STATE_ON must not run after the
                        // adapter has gone off again.
                        btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                        btOnReconnectRunnable = null
                        postState("bluetoothOff")
                    }
                    android.bluetooth.BluetoothAdapter.STATE_ON -> {
                        nativeLog("I", "BT state: STATE_ON — sending bluetoothOn, scheduling reconnect")
                        postState("bluetoothOn")
                        // Auto-reconnect after a brief delay
                        val mac = connectedMac ?: getSavedMac()
                        if (!mac.isNullOrEmpty()) {
                            // Repeated STATE_ON broadcasts replace the pending reconnect instead
                            // of stacking several connect calls.
                            btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
                            // Snapshot of the attempt counter, compared again when the runnable
                            // fires.
                            val targetAttempt = getConnectAttempt()
                            val reconnectRunnable = Runnable {
                                btOnReconnectRunnable = null
                                if (!initialized || !autoReconnectEnabled) {
                                    nativeLog("D", "BT ON auto-reconnect: skipped (init=$initialized auto=$autoReconnectEnabled)")
                                    return@Runnable
                                }
                                // The delayed reconnect is abandoned if any connect attempt
                                // started during the delay, or if the target MAC changed. This
                                // keeps it from racing a connection the user began meanwhile.
                                if (getConnectAttempt() != targetAttempt || (connectedMac ?: getSavedMac()) != mac) {
                                    nativeLog("D", "BT ON auto-reconnect: skipped (init=$initialized auto=$autoReconnectEnabled)")
                                    return@Runnable
                                }
                                nativeLog("I", "BT ON auto-reconnect: connect([redacted]) (nativeConnected=${isConnected()})")
                                connect(mac)
                            }
                            btOnReconnectRunnable = reconnectRunnable
                            // The reconnect is delayed 3000 ms after the adapter reports STATE_ON.
                            mainHandler.postDelayed(reconnectRunnable, 3000)
                        }
                    }
                }
            }
        }
        ctx.registerReceiver(
            receiver,
            android.content.IntentFilter(android.bluetooth.BluetoothAdapter.ACTION_STATE_CHANGED),
        )
        btStateReceiver = receiver
        nativeLog("I", "Bluetooth state receiver registered")
    }

    private fun unregisterBtStateReceiver() {
        btStateReceiver?.let {
            // Unregister errors are ignored so teardown still clears the reference and the pending
            // reconnect.
            try { appContext?.unregisterReceiver(it) } catch (_: Exception) {}
            btStateReceiver = null
        }
        btOnReconnectRunnable?.let { mainHandler.removeCallbacks(it) }
        btOnReconnectRunnable = null
    }

    internal fun postState(state: String, errorMessage: String? = null) {
        // The attempt number is captured here, at call time, not inside the posted block; reading
        // it later would always match and defeat the check.
        val expectedAttempt = when (state) {
            "bluetoothOn", "bluetoothOff" -> null
            else -> getConnectAttempt()
        }
        mainHandler.post {
            // A state posted for one connect attempt is dropped if another attempt has started
            // before the main thread runs it, so a late "disconnected" from an old attempt cannot
            // overwrite a newer state. Bluetooth on and off bypass this check because they
            // describe the adapter, not an attempt.
            if (expectedAttempt != null && expectedAttempt != getConnectAttempt()) return@post
            val map = mutableMapOf<String, Any?>("state" to state)
            if (errorMessage != null) map["errorMessage"] = errorMessage
            getOnConnectionStateChanged()?.invoke(map)
        }
    }

    // ---------------------------------------------------------------------------
    // Helpers
    // ---------------------------------------------------------------------------

    private fun dateToTimestamp(year: Int, month: Int, day: Int): Long {
        val cal = Calendar.getInstance()
        // Calendar months are zero-based, so month 1 maps to Calendar.JANUARY. The result is
        // local-time midnight.
        cal.set(year, month - 1, day, 0, 0, 0)
        cal.set(Calendar.MILLISECOND, 0)
        return cal.timeInMillis
    }

    internal fun formatTimestamp(millis: Long): String {
        return try {
            // A new formatter is built per call because SimpleDateFormat is not thread-safe. The
            // method returns "" on failure.
            val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
            sdf.format(Date(millis))
        } catch (_: Exception) {
            ""
        }
    }

    /**
     * Checks bonded ring devices. A ring whose GATT link is already
     * connected is emitted as a scan result. A bonded ring that is
     * neither connected nor the current session device is emitted
     * with `needsReset = true`.
     */
    private fun reportBondedConnectedRings() {
        try {
            val ctx = appContext ?: return
            val btManager = ctx.getSystemService(android.content.Context.BLUETOOTH_SERVICE)
                as? android.bluetooth.BluetoothManager ?: return
            val adapter = btManager.adapter ?: return
            if (!adapter.isEnabled) return

            val bondedDevices = adapter.bondedDevices
            for (device in bondedDevices) {
                // Reading the name can throw SecurityException without the Bluetooth connect
                // permission. The name then becomes "", and isRingDeviceName decides whether that
                // device is skipped.
                val name = try { device.name ?: "" } catch (_: SecurityException) { "" }
                if (!isRingDeviceName(name)) continue

                val profileState = btManager.getConnectionState(
                    device,
                    android.bluetooth.BluetoothProfile.GATT,
                )

                if (profileState == android.bluetooth.BluetoothProfile.STATE_CONNECTED) {
                    nativeLog("I", "reportBondedConnectedRings: bonded+connected ring mac=[redacted] name=[redacted], adding to scan results")
                    // These entries do not come from a scan, so rssi is 0.
                    val deviceMap = mapOf<String, Any>(
                        "name" to name,
                        "macAddress" to device.address,
                        "rssi" to 0,
                    )
                    mainHandler.post {
                        getOnScanResult()?.invoke(listOf(deviceMap))
                    }
                    continue
                }

                val currentMac = connectedMac ?: getSavedMac()
                // MACs are compared case-insensitively. A bonded ring matching the session device
                // is only logged, never offered for reset.
                if (currentMac != null && currentMac.equals(device.address, ignoreCase = true)) {
                    nativeLog("D", "reportBondedConnectedRings: bonded but not connected, mac=[redacted] state=$profileState")
                } else {
                    nativeLog("W", "reportBondedConnectedRings: residual bond without session device, emitting needsReset entry")
                    val deviceMap = mapOf<String, Any>(
                        "name" to name,
                        "macAddress" to device.address,
                        "rssi" to 0,
                        "needsReset" to true,
                    )
                    mainHandler.post {
                        getOnScanResult()?.invoke(listOf(deviceMap))
                    }
                }
            }
        } catch (e: SecurityException) {
            nativeLog("W", "reportBondedConnectedRings: SecurityException - ${e.message}")
        } catch (e: Exception) {
            nativeLog("W", "reportBondedConnectedRings: Exception - ${e.message}")
        }
    }

    override fun fetchAudioFiles(continueSync: Boolean, completion: (Result<Boolean>) -> Unit) {
        Log.i(TAG, "fetchAudioFiles: continueSync=$continueSync")
        if (!isConnected()) {
            Log.w(TAG, "fetchAudioFiles: not connected")
            // The failure is posted to the main thread, so the completion always arrives
            // asynchronously on the main thread, even on this early exit.
            mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }
            return
        }
        registerDeviceWorkingStateIfNeeded()
        ServiceSdkCommandV2.getVoiceRecordFile(continueSync, object : VoiceRecordCallback {
            override fun onStart(result: VoiceRecordResultBean) {
                Log.d(TAG, "fetchAudioFiles onStart: code=${result.code}")
                val status = if (result.code == 1) 1 else 2
                getOnAudioReceiveCompletion()?.invoke(mapOf("status" to status))
            }
            override fun onProgress(progress: FileUploadStateBean) {
                Log.d(TAG, "fetchAudioFiles onProgress: file=${progress.curFileName} progress=${progress.curFileProgress}% files=${progress.curFileNum}/${progress.totalFiles}")
                // The progress is reported as a percentage: currentPacket is the file's percent
                // and totalPackets is fixed at 100.
                getOnAudioReceiveProgress()?.invoke(mapOf(
                    "status" to 6,
                    "currentPacket" to (progress.curFileProgress * 100 / 100),
                    "totalPackets" to 100,
                    "currentFileIndex" to progress.curFileNum,
                    "totalFiles" to progress.totalFiles,
                ))
            }
            override fun onReceive(result: OpusFileBean) {
                Log.d(TAG, "fetchAudioFiles onReceive: name=${result.fileName} size=${result.fileBytes?.size}")
                // Cache the OpusFileBean
                if (result.fileName != null && result.fileBytes != null) {
                    opusFileBeanCache[result.fileName] = result
                }
                // Save opus file, then convert to ogg
                val ctx = appContext ?: return
                if (result.fileBytes != null && result.fileName != null) {
                    try {
                        // Only the last extension is replaced, so "a.b.raw" is saved as
                        // "a.b.opus". A name with no dot is kept whole.
                        val baseName = result.fileName.substringBeforeLast(".")
                        val audioDir = File(ctx.filesDir, "voice_record")
                        if (!audioDir.exists()) audioDir.mkdirs()
                        val opusFile = File(audioDir, "$baseName.opus")
                        // The canonical path must stay strictly under voice_record. A file name
                        // containing "../" would otherwise write outside it. The separator suffix
                        // also rejects a sibling folder whose name merely starts with
                        // "voice_record".
                        if (!opusFile.canonicalPath.startsWith(audioDir.canonicalPath + File.separator)) {
                            Log.w(TAG, "fetchAudioFiles onReceive: file name resolves outside voice_record, skipped")
                            return
                        }
                        // Any earlier file of the same name is removed first, so a re-synced
                        // recording replaces the old bytes.
                        if (opusFile.exists()) opusFile.delete()
                        opusFile.writeBytes(result.fileBytes!!)
                        Log.d(TAG, "fetchAudioFiles onReceive: saved opus to ${opusFile.absolutePath}")

                        // Convert opus → ogg
                        ServiceSdkCommandV2.opusToOgg(result, FetchAudioFilesOggCallback(ctx, baseName, result))
                    } catch (e: Exception) {
                        Log.e(TAG, "fetchAudioFiles onReceive: save failed: ${e.message}")
                    }
                }
            }
            override fun onFinish(result: VoiceRecordResultBean) {
                Log.d(TAG, "fetchAudioFiles onFinish: code=${result.code}")
                // Status 4 marks a finished sync and 2 marks an error, on the same channel as the
                // onStart statuses.
                val status = if (result.code == 1) 4 else 2
                getOnAudioReceiveCompletion()?.invoke(mapOf("status" to status))
                // The result is success(true) only when the code is 1. Any other finish code
                // yields success(false), not a failure.
                mainHandler.post { completion(Result.success(result.code == 1)) }
            }
        })
    }

    override fun getRecordParams(completion: (Result<Map<String, Any?>>) -> Unit) {
        Log.i(TAG, "getRecordParams")
        if (!isConnected()) {
            mainHandler.post { completion(Result.failure(Exception("Ring not connected"))) }
            return
        }
        ServiceSdkCommandV2.getVoiceRecordParam(object : VoiceRecordParamCallback {
            override fun onResult(result: VoiceRecordSettingResult) {
                Log.d(TAG, "getRecordParams: code=${result.code}")
                // A non-1 code or a missing payload is reported as failure. Individual null fields
                // fall back to the defaults below.
                if (result.code == 1 && result.data != null) {
                    val d = result.data
                    val params = mapOf(
                        "bitrate" to (d?.curBitrate ?: 16),
                        "volume" to (d?.volume ?: 5),
                        "light" to (d?.lightBrightness ?: 0),
                        "bitrateList" to (d?.optionalBitrates?.map { it.toString() } ?: emptyList<String>()),
                    )
                    mainHandler.post {
                        completion(Result.success(params))
                    }
                } else {
                    mainHandler.post { completion(Result.failure(Exception("getRecordParams failed: code=${result.code}"))) }
                }
            }
        })
    }

}
