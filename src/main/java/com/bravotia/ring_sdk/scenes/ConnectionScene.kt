/*
 * Bridges Flutter method-channel calls about ring connection to RingSDKAdapter and turns each
 * outcome into one reply on the channel. handle switches on the method name, reads loosely typed
 * arguments with safe casts and defaults, and then calls the adapter either synchronously or
 * through a callback. Synchronous calls catch exceptions and reply with a method-specific error
 * code. Callback calls reply from inside the adapter's Result handler. appContext is shared static
 * state that must be assigned before "initialize" can succeed.
 */
package com.bravotia.ring_sdk.scenes

import android.content.Context
import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.utils.UnbindException
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class ConnectionScene(private val adapter: RingSDKAdapter) {

    companion object {
        private const val TAG = "RingSDK.ConnectionScene"
        /** Must be set before "initialize" is handled, otherwise it fails with NO_CONTEXT. */
        var appContext: android.content.Context? = null
    }

    fun handle(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "initialize" -> {
                // A missing or non-map argument becomes an empty map, so every field below falls
                // back to its default instead of throwing.
                val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                val appId = args["appId"] as? String ?: ""
                // Region is expected as a string. For example, "3" becomes 3, while a numeric 3 or
                // a missing value fails the cast or parse and becomes 2.
                val region = (args["region"] as? String)?.toIntOrNull() ?: 2
                val authKey = args["authKey"] as? String ?: ""
                // Only the auth key's length is logged, never its value.
                Log.d(TAG, "initialize: appId=$appId region=$region authKeyLength=${authKey.length}")
                val ctx = appContext
                // The context is checked before any adapter call, so initialization is never
                // attempted without one.
                if (ctx == null) {
                    result.error("NO_CONTEXT", "Application context not available", null)
                    return
                }
                try {
                    // An empty appId is replaced by "RingFlutterSDK". The remaining arguments are
                    // fixed values for every call.
                    adapter.initialize(
                        ctx,
                        region,
                        appId.ifEmpty { "RingFlutterSDK" },
                        "1.0",
                        "CN",
                        "ZH",
                        true,
                        authKey
                    )
                    result.success(true)
                } catch (e: Exception) {
                    // The log line leaves out the exception text, while the Dart side still
                    // receives e.message.
                    Log.e(TAG, "initialize failed: sdk_initialization_error")
                    result.error("INIT_ERR", e.message, null)
                }
            }
            "startScan" -> {
                try {
                    val args = call.arguments as? Map<String, Any?> ?: emptyMap()
                    val finderMode = args["finderMode"] as? Boolean ?: false
                    val targetMac = args["finderTargetMac"] as? String
                    adapter.startScan(finderMode, targetMac)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SCAN_ERR", e.message, null)
                }
            }
            "stopScan" -> {
                try {
                    adapter.stopScan()
                    result.success(true)
                } catch (e: Exception) {
                    result.error("SCAN_ERR", e.message, null)
                }
            }
            "connect" -> {
                // Unlike "pairDevice", the address arrives inside a map under "macAddress".
                val macAddress = (call.arguments as? Map<String, Any?>)?.get("macAddress") as? String
                // Both a null and an empty address are rejected here, before the adapter sees
                // them.
                if (macAddress.isNullOrEmpty()) {
                    result.error("INVALID_ARG", "macAddress required", null)
                    return
                }
                try {
                    adapter.connect(macAddress)
                    result.success(true)
                } catch (e: Exception) {
                    result.error("CONNECT_ERR", e.message, null)
                }
            }
            "disconnect" -> {
                // There is no error branch, so the adapter's boolean is passed straight through as
                // the reply.
                adapter.disconnect { success -> result.success(success) }
            }
            "pairDevice" -> {
                // Here the argument is a bare string rather than a map. Anything else becomes ""
                // and is still passed to the adapter.
                val macAddress = call.arguments as? String ?: ""
                adapter.pairDevice(macAddress) { it
                    .onSuccess { r -> result.success(r) }
                    .onFailure { e -> result.error("PAIR_ERR", e.message, null) }
                }
            }
            "unbind" -> {
                // Each reply is wrapped so that an IllegalStateException from the result is
                // swallowed, which keeps a repeated or late callback from propagating an
                // exception.
                adapter.unbind { it
                    .onSuccess { r -> try { result.success(r) } catch (_: IllegalStateException) {} }
                    .onFailure { e ->
                        try {
                            // An UnbindException supplies its own error code, and any other
                            // failure is reported as UNBIND_ERR.
                            val code = (e as? UnbindException)?.code ?: "UNBIND_ERR"
                            result.error(code, e.message, null)
                        } catch (_: IllegalStateException) {}
                    }
                }
            }
            "getConnectionState" -> {
                // This is answered synchronously from the adapter's current state, with no device
                // round trip.
                result.success(adapter.connectionState)
            }
            "readConnectedRssi" -> {
                adapter.readConnectedRssi { it
                    .onSuccess { rssi -> result.success(rssi) }
                    .onFailure { e -> result.error("RSSI_ERR", e.message, null) }
                }
            }
            "clearGhostBond" -> {
                try {
                    // An exception thrown by clearGhostBond becomes GHOST_BOND_ERR instead of
                    // escaping the handler.
                    result.success(adapter.clearGhostBond())
                } catch (e: Exception) {
                    result.error("GHOST_BOND_ERR", e.message, null)
                }
            }
            else -> result.notImplemented()
        }
    }
}
