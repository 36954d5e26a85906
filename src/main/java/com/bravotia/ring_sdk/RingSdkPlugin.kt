/*
 * Routes Flutter method-channel calls to a ring bridge, guarded by a process-wide session so that
 * only the Engine holding ownership can issue commands. On engine attach the plugin takes a lease
 * from the shared session and builds RingBridge and EventBridge over the session's adapter.
 * "initialize" claims ownership with that lease, and every other method needs the lease to already
 * own the session. startScan and connect first check Bluetooth runtime permissions; if they are
 * missing, the call is parked in PendingPermission and replayed once the activity reports the
 * grant results. Detaching from the engine or the activity fails any parked call and releases the
 * lease.
 */
package com.bravotia.ring_sdk

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Build
import android.util.Log
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.bravotia.ring_sdk.adapter.AndroidRingSDKAdapter
import com.bravotia.ring_sdk.adapter.RingProcessOwner
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.bridge.EventBridge
import com.bravotia.ring_sdk.bridge.RingBridge
import com.bravotia.ring_sdk.scenes.ConnectionScene
import com.bravotia.ring_sdk.utils.EngineSession
import com.bravotia.ring_sdk.utils.PendingPermission
import com.bravotia.ring_sdk.utils.PendingResults
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry

/** RingSdkPlugin - Flutter Plugin for the Ring SDK */
class RingSdkPlugin :
        FlutterPlugin,
        MethodChannel.MethodCallHandler,
        ActivityAware,
        PluginRegistry.RequestPermissionsResultListener {

    /**
     * Keeps the original call with its reply channel so the call can be replayed to the bridge
     * after the permission dialog answers.
     */
    private data class PermissionCall(
            val call: MethodCall,
            val result: MethodChannel.Result
    )

    companion object {
        private const val TAG = "RingSDK.Plugin"
        private const val METHOD_CHANNEL = "com.ring.sdk/methods"
        /**
         * Lives in the companion, so every plugin instance in the process shares one session; each
         * Engine holds its own lease on it.
         */
        private val processSession: EngineSession<AndroidRingSDKAdapter> = RingProcessOwner.session
    }

    private lateinit var channel: MethodChannel
    private var bridge: RingBridge? = null
    private var eventBridge: EventBridge? = null
    private var activity: Activity? = null
    private var activityBinding: ActivityPluginBinding? = null
    private val pendingPermission = PendingPermission<PermissionCall>()
    private var engineLease: EngineSession.Lease? = null
    private var pendingResults = PendingResults()

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "onAttachedToEngine")

        channel = MethodChannel(flutterPluginBinding.binaryMessenger, METHOD_CHANNEL)
        channel.setMethodCallHandler(this)
        // A fresh tracker per attach, because onDetachedFromEngine closes the previous one.
        pendingResults = PendingResults()
        engineLease =
                processSession.attach()
        // Both bridges share the session's single adapter instead of each creating one.
        val adapter = processSession.resource as RingSDKAdapter
        bridge =
                RingBridge(
                        adapter
                )
        eventBridge =
                EventBridge(
                        adapter
                )

        eventBridge?.register(flutterPluginBinding.binaryMessenger)

        ConnectionScene.appContext = flutterPluginBinding.applicationContext
    }

    override fun onMethodCall(call: MethodCall, rawResult: MethodChannel.Result) {
        // All replies below go through the tracked result, not rawResult.
        val result = pendingResults.track(rawResult)
        // The lease is null after onDetachedFromEngine, so late calls are answered with DETACHED.
        val lease = engineLease ?: run {
            result.error("DETACHED", "Engine detached", null)
            return
        }
        if (call.method == "initialize") {
            // Only "initialize" can take ownership; a failed claim is reported as another Engine
            // owning the session.
            if (!processSession.claim(lease)) {
                result.error("SESSION_OWNER_BUSY", "Another Engine owns the BLE session", null)
                return
            }
        } else if (!processSession.owns(lease)) {
            result.error(
                "SESSION_NOT_OWNER",
                "Initialize this Engine before issuing BLE commands",
                null
            )
            return
        }
        // Scanning and connecting need Bluetooth permissions first
        if (call.method == "startScan" || call.method == "connect") {
            val hasPerms = hasBlePermissions()
            Log.w(TAG, "${call.method}: hasBlePermissions=$hasPerms, activity=${activity != null}")
            if (!hasPerms) {
                Log.w(TAG, "BLE permissions not granted, requesting...")
                // A null id means no request could be started and the call is failed at once;
                // otherwise the id is the request code that onRequestPermissionsResult matches.
                val pendingId = pendingPermission.begin(PermissionCall(call, result))
                if (pendingId == null) {
                    result.error(
                        "PERMISSION_REQUEST_PENDING",
                        "Permission request unavailable or already in progress",
                        null
                    )
                    return
                }
                requestBlePermissions(pendingId)
                return
            }
        }
        // With no bridge, the call is answered with notImplemented.
        bridge?.onMethodCall(call, result) ?: result.notImplemented()
    }

    override fun onRequestPermissionsResult(
            requestCode: Int,
            permissions: Array<out String>,
            grantResults: IntArray
    ): Boolean {
        // Codes not matching this plugin's pending request return false, leaving them to other
        // listeners.
        val pending = pendingPermission.take(requestCode) ?: return false
        // An empty array counts as denied; for example, [GRANTED, DENIED] also gives false.
        val allGranted = grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }
        Log.i(TAG, "Permission result: allGranted=$allGranted")
        when {
            // Ownership is checked again because another Engine may have claimed the session while
            // the dialog was open.
            !processSession.owns(engineLease) -> pending.result.error(
                "SESSION_NOT_OWNER",
                "BLE session owner changed",
                null
            )
            allGranted -> bridge?.onMethodCall(pending.call, pending.result)
                ?: pending.result.error("DETACHED", "Engine detached", null)
            else -> pending.result.error(
                "PERMISSION_DENIED",
                "Bluetooth permissions are required",
                null
            )
        }
        return true
    }

    private fun hasBlePermissions(): Boolean {
        // Without an activity this returns false, so requestBlePermissions then cancels the parked
        // call with NO_ACTIVITY.
        val act = activity ?: return false
        return getBlePermissions().all {
            ContextCompat.checkSelfPermission(act, it) == PackageManager.PERMISSION_GRANTED
        }
    }

    private fun cancelPermission(code: String, message: String) {
        val pending = pendingPermission.cancel() ?: return
        // The reply channel may already be gone, so a failed reply is only logged.
        try {
            pending.result.error(code, message, null)
        } catch (_: Exception) {
            Log.w(TAG, "Permission result recipient unavailable: $code")
        }
    }

    private fun requestBlePermissions(requestCode: Int) {
        val act = activity
        if (act == null) {
            cancelPermission("NO_ACTIVITY", "No activity available for permission request")
            return
        }
        try {
            ActivityCompat.requestPermissions(act, getBlePermissions(), requestCode)
        } catch (_: Exception) {
            cancelPermission("PERMISSION_REQUEST_FAILED", "Could not request Bluetooth permissions")
        }
    }

    /**
     * From API 31 (S) on, this yields four permissions by adding BLUETOOTH_SCAN and
     * BLUETOOTH_CONNECT; on older versions only the two location permissions are requested.
     */
    private fun getBlePermissions(): Array<String> {
        val perms = mutableListOf(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            perms.add(Manifest.permission.BLUETOOTH_SCAN)
            perms.add(Manifest.permission.BLUETOOTH_CONNECT)
        }
        return perms.toTypedArray()
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        Log.i(TAG, "onDetachedFromEngine")
        // The lease is cleared first so that calls arriving during teardown get DETACHED.
        val lease = engineLease
        engineLease = null
        pendingResults.close()
        cancelPermission("DETACHED", "Engine detached")
        channel.setMethodCallHandler(null)
        eventBridge?.unregister()
        if (lease != null) {
            // Commands queued on the shared SerialQueue are cancelled only through this callback,
            // and the session decides when it runs.
            processSession.detach(lease) {
                SerialQueue.Companion.shared.cancelAll(
                    "DETACHED",
                    "Command owner Engine detached"
                )
            }
        }
        bridge = null
        eventBridge = null
    }

    // ActivityAware implementation
    override fun onAttachedToActivity(binding: ActivityPluginBinding) {
        Log.d(TAG, "onAttachedToActivity")
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    /**
     * The parked permission call is kept across a configuration change; reattaching registers the
     * listener again so its result can still be matched.
     */
    override fun onDetachedFromActivityForConfigChanges() {
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }

    override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
        activity = binding.activity
        activityBinding = binding
        binding.addRequestPermissionsResultListener(this)
    }

    override fun onDetachedFromActivity() {
        // A full activity detach fails any parked call, since no activity is left to show the
        // permission dialog.
        cancelPermission("NO_ACTIVITY", "Activity detached")
        activityBinding?.removeRequestPermissionsResultListener(this)
        activity = null
        activityBinding = null
    }
}
