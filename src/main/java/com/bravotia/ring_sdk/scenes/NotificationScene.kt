/*
 * Routes Flutter method-channel calls for ring SOS state, per-app notification forwarding, the
 * notification listener service and a stored vibration log. The two SOS calls go to the
 * RingSDKAdapter as jobs on SerialQueue.shared and are answered from inside that job. Every other
 * call is answered directly from local state. Notification app lists are filtered through the
 * companion whitelist on both save and read. Most handlers need the application context held by
 * ConnectionScene, and failures are returned as Flutter errors with a code per area instead of
 * being thrown.
 */
package com.bravotia.ring_sdk.scenes

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import com.bravotia.ring_sdk.adapter.RingSDKAdapter
import com.bravotia.ring_sdk.service.CareringNotificationListenerService
import com.bravotia.ring_sdk.utils.FlutterError
import com.bravotia.ring_sdk.utils.NotificationPrefs
import com.bravotia.ring_sdk.utils.SerialQueue
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Notification & SOS Scene: Handles 10 SDK method calls.
 *
 * SOS (2): setSOSState, getSOSState
 * Notifications (4): setNotificationApps, getNotificationApps, getSupportedApps, isNotificationListenerEnabled
 * Service (2): isServiceConnected, openNotificationListenerSettings
 * Vibration log (2): getVibrationLog, clearVibrationLog
 */
class NotificationScene(private val adapter: RingSDKAdapter) {

    /**
     * Holds the log tag and the package whitelist; as companion members they are shared by all
     * instances and created once.
     */
    companion object {
        private const val TAG = "RingSDK.NotifScene"

        /**
         * 通知应用白名单。
         *
         * 只有在此集合中的应用才会被代码层面过滤：
         * - getSupportedApps 只返回设备上已安装且在白名单内的应用
         * - getNotificationApps 只返回已保存且在白名单内的应用
         * - setNotificationApps 过滤掉非白名单应用后再保存
         */
        private val COMMUNICATION_APPS = setOf(
            // 微信
            "com.tencent.mm",
            // QQ (包括 QQ Lite / TIM)
            "com.tencent.mobileqq",
            "com.tencent.qqlite",
            "com.tencent.tim",
            // 钉钉
            "com.alibaba.android.rimet",
            // 新浪微博
            "com.sina.weibo",
            // WhatsApp
            "com.whatsapp",
            // Instagram
            "com.instagram.android",
            // Facebook (主 App + Messenger)
            "com.facebook.katana",
            "com.facebook.orca",
            "com.facebook.mlite",
            // X (Twitter)
            "com.twitter.android",
            // 短信 (原生 + Google Messages + 索尼 + 其他)
            "com.android.mms",
            "com.google.android.apps.messaging",
            "com.sonyericsson.conversations",
            "com.android.messaging",
            // Snapchat
            "com.snapchat.android",
            // 飞书 / 企业微信
            "com.ss.android.lark",
            "com.tencent.wework"
        )
    }

    /**
     * Entry point for one channel call, and each branch must answer result exactly once, either
     * directly or through the queued job; unknown method names reach notImplemented, which Flutter
     * reports on the Dart side as MissingPluginException.
     */
    fun handle(call: MethodCall, result: MethodChannel.Result) {
        Log.i(TAG, "========================================")
        Log.i(TAG, "[handle] Method: ${call.method}")

        when (call.method) {
            "setSOSState" -> {
                // A missing map, a missing key or a non-Boolean value all become false, so a
                // malformed call disables SOS instead of failing.
                val args = call.arguments as? Map<*, *>
                val enabled = args?.get("enabled") as? Boolean ?: false
                // The call is handed to SerialQueue.shared together with the method name and
                // result rather than answered here; inside the job, res receives either the
                // adapter's value or a FlutterError with code SOS_ERR and the exception message.
                SerialQueue.shared.enqueue(10000, "setSOSState", result = result) { res ->
                    adapter.setSOSState(enabled) { r ->
                        r.onSuccess { success -> res(success) }
                        r.onFailure { err -> res(FlutterError("SOS_ERR", err.message)) }
                    }
                }
            }
            "getSOSState" -> {
                // Same queued pattern as setSOSState; the state the adapter reports is passed to
                // res unchanged.
                SerialQueue.shared.enqueue(10000, "getSOSState", result = result) { res ->
                    adapter.getSOSState { r ->
                        r.onSuccess { state -> res(state) }
                        r.onFailure { err -> res(FlutterError("SOS_ERR", err.message)) }
                    }
                }
            }
            "setNotificationApps" -> {
                // Only String elements of a list argument are kept; a non-list argument, or a list
                // with no strings, yields an empty list, which is then saved as an empty set.
                val packages = (call.arguments as? List<*>)?.filterIsInstance<String>() ?: emptyList()
                setNotificationApps(packages, result)
            }
            "getNotificationApps" -> getNotificationApps(result)
            "getSupportedApps" -> getSupportedApps(result)
            "getVibrationLog" -> getVibrationLog(result)
            "clearVibrationLog" -> clearVibrationLog(result)
            "isNotificationListenerEnabled" -> isNotificationListenerEnabled(result)
            "isServiceConnected" -> isServiceConnected(result)
            "openNotificationListenerSettings" -> openNotificationListenerSettings(result)
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns the stored packages that are on the whitelist, as a list in the iteration order of
     * the set NotificationPrefs returns.
     */
    private fun getNotificationApps(result: MethodChannel.Result) {
        val context = ConnectionScene.appContext
        // Without the context from ConnectionScene nothing can be read, so the call fails with
        // NO_CONTEXT instead of returning an empty list.
        if (context == null) {
            Log.e(TAG, "[getNotificationApps] ERROR: Context is null")
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }

        try {
            // 读取已保存的应用，然后过滤只返回白名单内的应用
            val savedApps = NotificationPrefs.getEnabledApps(context).toList()
            // Filtering again on read drops entries stored by any other path; for example, stored
            // {A, B} with only A whitelisted returns [A].
            val verifiedApps = savedApps.filter { it in COMMUNICATION_APPS }
            Log.i(TAG, "[getNotificationApps] Original ${savedApps.size} apps, after whitelist filter: ${verifiedApps.size}")
            Log.i(TAG, "========================================")
            result.success(verifiedApps)
        } catch (e: Exception) {
            Log.e(TAG, "[getNotificationApps] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Saves the whitelisted subset of the request and answers true even when filtering removed
     * some or all packages, so the reply does not say what was kept.
     */
    private fun setNotificationApps(packages: List<String>, result: MethodChannel.Result) {
        val context = ConnectionScene.appContext
        if (context == null) {
            Log.e(TAG, "[setNotificationApps] ERROR: Context is null")
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }

        try {
            // 代码层面过滤：只保存白名单内的应用，过滤掉 Flutter 端可能传入的其他应用
            val verifiedPackages = packages.filter { it in COMMUNICATION_APPS }
            Log.i(TAG, "[setNotificationApps] Original ${packages.size} apps, after whitelist filter: ${verifiedPackages.size}")

            NotificationPrefs.setEnabledApps(context, verifiedPackages.toSet())

            // The read-back and the service state are only logged; neither affects the reply.
            Log.i(TAG, "[setNotificationApps] Verification - saved apps: ${NotificationPrefs.getEnabledApps(context)}")
            Log.i(TAG, "[setNotificationApps] Service connected: ${CareringNotificationListenerService.isServiceConnected()}")
            Log.i(TAG, "========================================")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "[setNotificationApps] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Lists installed whitelisted packages as maps with packageName and appName, sorted by label
     * using plain String order, which is case-sensitive.
     */
    private fun getSupportedApps(result: MethodChannel.Result) {
        val context = ConnectionScene.appContext
        if (context == null) {
            Log.e(TAG, "[getSupportedApps] ERROR: Context is null")
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }

        try {
            val pm: PackageManager = context.packageManager
            // 从白名单开始，只返回设备上已安装的应用
            val installedApps = COMMUNICATION_APPS.mapNotNull { packageName ->
                try {
                    // For a package that is not installed, or not visible to this app under
                    // Android package visibility rules, getApplicationInfo with flags 0 throws
                    // NameNotFoundException; that case becomes null so mapNotNull drops it.
                    val appInfo = pm.getApplicationInfo(packageName, 0)
                    mapOf(
                        "packageName" to packageName,
                        "appName" to pm.getApplicationLabel(appInfo).toString()
                    )
                } catch (_: PackageManager.NameNotFoundException) {
                    // 应用未安装，跳过
                    null
                }
            }.sortedBy { it["appName"] as String }

            Log.i(TAG, "[getSupportedApps] Whitelist has ${COMMUNICATION_APPS.size} entries, found ${installedApps.size} installed apps")
            Log.i(TAG, "========================================")
            result.success(installedApps)
        } catch (e: Exception) {
            // Any other exception fails the whole call with NOTIF_ERR rather than returning a
            // partial list.
            Log.e(TAG, "[getSupportedApps] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Reads the key the Flutter shared_preferences plugin uses on Android, which stores Dart keys
     * in the FlutterSharedPreferences file with a "flutter." prefix, so this sees the value Dart
     * writes as vibration_log.
     */
    private fun getVibrationLog(result: MethodChannel.Result) {
        try {
            val context = ConnectionScene.appContext ?: run {
                Log.e(TAG, "[getVibrationLog] ERROR: Context is null")
                // Unlike the notification handlers, a missing context answers success with null
                // rather than an error.
                result.success(null)
                return
            }
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // An absent key yields "[]", an empty JSON array; the text is returned without
            // parsing.
            val json = prefs.getString("flutter.vibration_log", "[]")
            Log.i(TAG, "[getVibrationLog] Data length: ${json?.length ?: 0}")
            result.success(json)
        } catch (e: Exception) {
            Log.e(TAG, "[getVibrationLog] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Resets the log by writing an empty JSON array rather than removing the key, so a later
     * getVibrationLog returns "[]" in both cases.
     */
    private fun clearVibrationLog(result: MethodChannel.Result) {
        try {
            val context = ConnectionScene.appContext ?: run {
                Log.e(TAG, "[clearVibrationLog] ERROR: Context is null")
                // A missing context is reported as false, not as an error.
                result.success(false)
                return
            }
            val prefs = context.getSharedPreferences("FlutterSharedPreferences", Context.MODE_PRIVATE)
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so true is returned before the write is persisted.
            prefs.edit().putString("flutter.vibration_log", "[]").apply()
            Log.i(TAG, "[clearVibrationLog] Cleared")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "[clearVibrationLog] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Answers only whether the listener permission is granted; the service connection state is
     * logged but not returned, and isServiceConnected reports it separately.
     */
    private fun isNotificationListenerEnabled(result: MethodChannel.Result) {
        val context = ConnectionScene.appContext
        if (context == null) {
            Log.e(TAG, "[isNotificationListenerEnabled] ERROR: Context is null")
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }

        try {
            val permissionEnabled = CareringNotificationListenerService.isNotificationListenerEnabled(context)
            val serviceConnected = CareringNotificationListenerService.isServiceConnected()

            Log.i(TAG, "[isNotificationListenerEnabled] Permission enabled: $permissionEnabled, Service connected: $serviceConnected")
            Log.i(TAG, "========================================")
            result.success(permissionEnabled)
        } catch (e: Exception) {
            Log.e(TAG, "[isNotificationListenerEnabled] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Needs no context, so unlike most handlers it can answer before ConnectionScene holds one.
     */
    private fun isServiceConnected(result: MethodChannel.Result) {
        try {
            val connected = CareringNotificationListenerService.isServiceConnected()
            Log.i(TAG, "[isServiceConnected] Service connected: $connected")
            Log.i(TAG, "========================================")
            result.success(connected)
        } catch (e: Exception) {
            Log.e(TAG, "[isServiceConnected] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }

    /**
     * Answers true once the settings call returns without throwing; nothing here waits for or
     * reports what the user does on that screen.
     */
    private fun openNotificationListenerSettings(result: MethodChannel.Result) {
        val context = ConnectionScene.appContext
        if (context == null) {
            Log.e(TAG, "[openNotificationListenerSettings] ERROR: Context is null")
            result.error("NO_CONTEXT", "Application context not available", null)
            return
        }

        try {
            Log.i(TAG, "[openNotificationListenerSettings] Opening notification listener settings...")
            CareringNotificationListenerService.openNotificationListenerSettings(context)
            Log.i(TAG, "========================================")
            result.success(true)
        } catch (e: Exception) {
            Log.e(TAG, "[openNotificationListenerSettings] Error: ${e.message}")
            e.printStackTrace()
            result.error("NOTIF_ERR", e.message, null)
        }
    }
}
