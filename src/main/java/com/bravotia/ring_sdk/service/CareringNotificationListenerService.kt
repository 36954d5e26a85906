/*
 * Listens for notifications posted by other apps and makes the ring vibrate for those from
 * packages that NotificationPrefs has enabled. Each posted notification first has its title and
 * text read, then passes the self-package, ongoing, group-summary and enabled-app filters, then a
 * 30 s same-content check and a 1.5 s per-app interval. Only then is a vibration requested through
 * AndroidRingSDKAdapter. The companion object holds state shared across calls: the connection
 * flag, the in-flight command token and the two timestamp maps. A successful vibration appends an
 * entry to a JSON array kept in SharedPreferences under "flutter.vibration_log", and at most 50
 * entries are kept.
 */
package com.bravotia.ring_sdk.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import android.text.TextUtils
import android.util.Log

import com.bravotia.ring_sdk.adapter.AndroidRingSDKAdapter
import com.bravotia.ring_sdk.adapter.RingProcessOwner
import com.bravotia.ring_sdk.utils.NotificationPrefs

import org.json.JSONArray
import org.json.JSONObject

/**
 * CareringNotificationListenerService
 * 
 * 通知监听服务（通过 NotificationListenerService 获取所有通知）
 * 监听用户选择的应用通知，触发戒指震动，并记录震动事件供 App 侧展示。
 */
class CareringNotificationListenerService : NotificationListenerService() {

    companion object {
        private const val TAG = "RingSDK.NtfService"
        
        /**
         * Passed unchanged as the first argument of requestNotificationVibration.
         */
        private const val VIBRATION_TYPE = 1 // 震动类型
        private const val FOREGROUND_NOTIFICATION_ID = 10001
        private const val CHANNEL_ID = "ring_notification_listener"
        /**
         * Upper bound on how long one request holds the in-flight slot; if no result callback ever
         * arrives, the slot is released after 5000 ms so later notifications can vibrate again.
         */
        private const val VIBRATION_COMMAND_TIMEOUT_MS = 5000L
        /**
         * Per-package minimum gap between accepted notifications: posts at t=0 and t=1000 ms leave
         * the second dropped (1000 < 1500), while a post at t=1600 ms goes through.
         */
        private const val MIN_VIBRATION_INTERVAL_MS = 1500L
        /**
         * Window during which the same notification key with the same title and content is
         * ignored, for example a re-post 10 s later is dropped but one 31 s later is not.
         */
        private const val SAME_NOTIFICATION_DEDUP_MS = 30000L

        /**
         * Set by onListenerConnected and cleared by onListenerDisconnected and onDestroy, so it
         * reflects the last lifecycle callback rather than a live query.
         */
        private var isServiceConnected = false

        /**
         * Holds the token of the one vibration request awaiting its result, or null when none is
         * pending; it is read and written only under the class-object lock.
         */
        @Volatile
        private var vibrationCommandInFlight: Any? = null

        // 记录最近一次震动时间
        private val lastVibrationTimeMap = mutableMapOf<String, Long>()
        // 记录通知（同一 key）最近处理时间，用于抑制连续更新导致的重复提醒
        private val recentNotificationTimeMap = mutableMapOf<String, Long>()
        
        /**
         * Checks the secure setting holding the enabled listener components by plain substring
         * search for this package name; a null setting gives false.
         */
        fun isNotificationListenerEnabled(context: Context): Boolean {
            val packageName = context.packageName
            val flat = Settings.Secure.getString(
                context.contentResolver,
                "enabled_notification_listeners"
            )
            Log.d(TAG, "[checkEnabled] enabled_notification_listeners: $flat")
            Log.d(TAG, "[checkEnabled] packageName: $packageName")
            val result = flat?.contains(packageName) == true
            Log.i(TAG, "[checkEnabled] Result: $result")
            return result
        }
        
        /**
         * FLAG_ACTIVITY_NEW_TASK lets this start the settings screen from a non-Activity context
         * such as an application or service context.
         */
        fun openNotificationListenerSettings(context: Context) {
            val intent = Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        }

        /**
         * Returns the flag as last set by the lifecycle callbacks; it does not ask the system.
         */
        fun isServiceConnected(): Boolean = isServiceConnected
    }

    override fun onCreate() {
        // onCreate starts the foreground notification right after the superclass call, so the
        // service runs in the foreground before any listener callback arrives.
        super.onCreate()
        Log.i(TAG, "========================================")
        Log.i(TAG, "[onCreate] Notification listener service CREATED")
        Log.i(TAG, "[onCreate] Package: ${applicationContext.packageName}")
        Log.i(TAG, "========================================")
        
        // Start foreground service to keep service alive
        startForegroundNotification()
    }

    override fun onDestroy() {
        super.onDestroy()
        Log.w(TAG, "[onDestroy] Notification listener service DESTROYED")
        // Cleared here as well as on disconnect, so isServiceConnected() reports false once the
        // service is gone.
        isServiceConnected = false
    }

    override fun onListenerConnected() {
        super.onListenerConnected()
        // Set before anything else runs, so callers of isServiceConnected() see true even if the
        // logging below fails.
        isServiceConnected = true
        Log.i(TAG, "========================================")
        Log.i(TAG, "[onListenerConnected] ✓ CONNECTED - Service is ready!")
        Log.i(TAG, "[onListenerConnected] Current enabled apps: ${NotificationPrefs.getEnabledApps(applicationContext)}")
        Log.i(TAG, "========================================")
        
        // Retrieve active notifications count (just for logging)
        try {
            // Wrapped in try because this read only feeds a log line and must not break connection
            // handling.
            val activeNotifications = activeNotifications
            Log.i(TAG, "[onListenerConnected] Active notifications count: ${activeNotifications?.size ?: 0}")
        } catch (e: Exception) {
            Log.e(TAG, "[onListenerConnected] Error getting active notifications: ${e.message}")
        }
    }

    override fun onListenerDisconnected() {
        super.onListenerDisconnected()
        Log.w(TAG, "[onListenerDisconnected] ✗ DISCONNECTED")
        // The flag is cleared before requestRebind is asked to reconnect this service's component;
        // onListenerConnected sets it back to true if the rebind succeeds.
        isServiceConnected = false
        
        // Request rebind
        NotificationListenerService.requestRebind(ComponentName(applicationContext, this::class.java))
        Log.i(TAG, "[onListenerDisconnected] requestRebind() called")
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        super.onTaskRemoved(rootIntent)
        Log.w(TAG, "[onTaskRemoved] App task removed, service will be restarted by system")
    }

    /**
     * Title and content are extracted before any filter, so they are available for logging; the
     * cheap filters then run before the dedup maps, so rejected notifications never record
     * timestamps.
     */
    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val packageName = sbn.packageName
        val selfPackage = applicationContext.packageName
        
        Log.d(TAG, "----------------------------------------")
        Log.d(TAG, "[onNotificationPosted] Received notification")
        Log.d(TAG, "[onNotificationPosted] Package: $packageName")
        Log.d(TAG, "[onNotificationPosted] Self package: $selfPackage")
        Log.d(TAG, "[onNotificationPosted] ID: ${sbn.id}, Tag: ${sbn.tag}")
        Log.d(TAG, "[onNotificationPosted] PostTime: ${sbn.postTime}")
        Log.d(TAG, "[onNotificationPosted] Is ongoing: ${sbn.isOngoing}")
        Log.d(TAG, "[onNotificationPosted] Is clearable: ${sbn.isClearable}")
        
        val notification = sbn.notification
        if (notification == null) {
            Log.w(TAG, "[onNotificationPosted] Notification object is NULL, skipping")
            return
        }
        
        val extras = notification.extras
        // Title is "" when extras are null or carry no title.
        val title = if (extras != null) {
            Log.d(TAG, "[onNotificationPosted] Extras keys: ${extras.keySet()}")
            extras.getCharSequence(Notification.EXTRA_TITLE)?.toString() ?: ""
        } else {
            Log.w(TAG, "[onNotificationPosted] Notification extras is NULL")
            ""
        }
        // Content falls back from text to big text to summary text: empty text with big text "Hi"
        // gives "Hi"; if all three are absent it stays "".
        var content = extras?.getCharSequence(Notification.EXTRA_TEXT)?.toString() ?: ""
        if (TextUtils.isEmpty(content)) {
            content = extras?.getCharSequence(Notification.EXTRA_BIG_TEXT)?.toString() ?: content
        }
        if (TextUtils.isEmpty(content)) {
            content = extras?.getCharSequence(Notification.EXTRA_SUMMARY_TEXT)?.toString() ?: content
        }
        
        Log.d(TAG, "[onNotificationPosted] Title: $title")
        Log.d(TAG, "[onNotificationPosted] Content length: ${content.length}")

        // Drops notifications from this app, including its own foreground notification.
        if (packageName == selfPackage) {
            Log.d(TAG, "[onNotificationPosted] Skipping: self package")
            return
        }
        
        // Skip ongoing/persistent notifications
        if (sbn.isOngoing) {
            Log.d(TAG, "[onNotificationPosted] Skipping: ongoing notification")
            return
        }
        
        // Skip group summary notifications
        if ((notification.flags and Notification.FLAG_GROUP_SUMMARY) != 0) {
            // Group summaries come alongside child notifications that are posted separately, so
            // skipping the summary avoids a second vibration for the same messages.
            Log.d(TAG, "[onNotificationPosted] Skipping: group summary")
            return
        }

        // Check whether this notification needs to be handled
        Log.d(TAG, "[onNotificationPosted] Enabled apps: ${NotificationPrefs.getEnabledApps(applicationContext)}")
        Log.d(TAG, "[onNotificationPosted] Checking if $packageName is enabled...")
        
        // Only packages accepted by NotificationPrefs.isAppEnabled reach the dedup and vibration
        // steps.
        if (!NotificationPrefs.isAppEnabled(applicationContext, packageName)) {
            Log.d(TAG, "[onNotificationPosted] ✗ App NOT in enabled list: $packageName")
            return
        }

        Log.i(TAG, "[onNotificationPosted] ✓ App IS in enabled list: $packageName")
        Log.i(TAG, "[onNotificationPosted] App name: ${getAppName(packageName)}, Title: $title")

        // One timestamp is shared by both dedup layers, so the two checks compare against the same
        // instant.
        val now = System.currentTimeMillis()

        // ===== 第一层去重：同一条通知（同 key）在短窗口内更新时不触发震动 =====
        val notificationKey = sbn.key ?: "${packageName}:${sbn.id}:${sbn.tag ?: ""}"
        // Title and content hashes are part of the key, so an update with new text gets a new key
        // and is not suppressed; with a missing entry lastTime is 0, so the first occurrence
        // always passes.
        val dedupKey = "$notificationKey:${title.hashCode()}:${content.hashCode()}"
        // The lookup, the check and the store happen under one lock, so two posts of the same key
        // cannot both pass.
        synchronized(recentNotificationTimeMap) {
            val lastTime = recentNotificationTimeMap[dedupKey] ?: 0L
            if (now - lastTime < SAME_NOTIFICATION_DEDUP_MS) {
                Log.d(TAG, "[onNotificationPosted] Skipping duplicate update: $dedupKey")
                return
            }
            // Recorded before the per-app interval and the in-flight check, so a notification
            // later dropped by those checks is still counted for the next 30 s.
            recentNotificationTimeMap[dedupKey] = now

            // Pruning runs only above 200 entries and removes just entries older than the window;
            // if all entries are recent, nothing is removed and the map keeps growing.
            if (recentNotificationTimeMap.size > 200) {
                val iterator = recentNotificationTimeMap.entries.iterator()
                while (iterator.hasNext()) {
                    val entry = iterator.next()
                    if (now - entry.value >= SAME_NOTIFICATION_DEDUP_MS) {
                        iterator.remove()
                    }
                }
            }
        }

        // ===== 第二层去重：每个应用最小震动间隔 =====
        val intervalMs = now - (lastVibrationTimeMap[packageName] ?: 0L)
        // Measured from the last accepted notification of this package, not from the last
        // vibration that succeeded.
        if (intervalMs < MIN_VIBRATION_INTERVAL_MS) {
            Log.d(TAG, "[onNotificationPosted] Skipping vibration for $packageName: interval limit (${intervalMs}ms < ${MIN_VIBRATION_INTERVAL_MS}ms)")
            return
        }
        // Stored before the request is sent, so a skipped or failed vibration still starts the
        // 1500 ms gap for this package.
        lastVibrationTimeMap[packageName] = now

        // Trigger ring vibration
        triggerRingVibration(packageName, title, content)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) {
        Log.d(TAG, "[onNotificationRemoved] Package: ${sbn.packageName}, ID: ${sbn.id}")
    }

    /**
     * 触发戒指震动
     */
    private fun triggerRingVibration(packageName: String, title: String, content: String) {
        Log.i(TAG, "[triggerVibration] >>> Triggering ring vibration for: $packageName <<<")

        // A fresh object whose identity marks this request, so a late timeout or callback from an
        // earlier request cannot clear a newer request's slot.
        val commandToken = Any()
        // The check and the set form one locked step; while a request is pending, new ones are
        // dropped rather than queued.
        synchronized(CareringNotificationListenerService::class.java) {
            if (vibrationCommandInFlight != null) {
                Log.d(TAG, "[triggerVibration] Skipping: previous vibration command still in flight")
                return
            }
            vibrationCommandInFlight = commandToken
        }
        val mainHandler = Handler(Looper.getMainLooper())
        // Releases the in-flight lock held by this command
        val timeoutRunnable = Runnable {
            synchronized(CareringNotificationListenerService::class.java) {
                // Identity comparison: only the request that still owns the slot may release it.
                if (vibrationCommandInFlight === commandToken) {
                    vibrationCommandInFlight = null
                }
            }
        }
        // The timeout is scheduled before the request is sent, so the slot is released even if the
        // call below never calls back.
        mainHandler.postDelayed(timeoutRunnable, VIBRATION_COMMAND_TIMEOUT_MS)
        // A failed cast or any exception thrown while sending goes to the catch block, which
        // releases the slot immediately.
        try {
            (RingProcessOwner.session.resource as AndroidRingSDKAdapter)
                .requestNotificationVibration(VIBRATION_TYPE) { success ->
                    mainHandler.removeCallbacks(timeoutRunnable)
                    // The pending timeout is cancelled and the same release code runs directly, so
                    // callback and timeout share one release path; the event is logged only when
                    // success is true.
                    timeoutRunnable.run()
                    if (success) {
                        logVibrationEvent(packageName, title, content)
                    }
                    Log.i(TAG, "[triggerVibration] Ring vibration result: $success")
                }
        } catch (e: Exception) {
            // Same release as in the callback, so a throwing call does not hold the slot for the
            // full 5 s.
            mainHandler.removeCallbacks(timeoutRunnable)
            timeoutRunnable.run()
            Log.e(TAG, "[triggerVibration] Error calling vibration: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * 记录震动事件到 SharedPreferences，保留最近 50 条
     * 使用 commit() 同步写入
     */
    private fun logVibrationEvent(packageName: String, title: String, content: String) {
        // Reads the existing array, appends one entry and writes the whole string back; if the
        // stored string is not valid JSON, JSONArray throws and the event is lost while the stored
        // value stays as it was.
        try {
            Log.i(TAG, "[logVibrationEvent] Writing vibration event for: $packageName")
            val prefs = applicationContext.getSharedPreferences(
                "FlutterSharedPreferences", Context.MODE_PRIVATE
            )
            val existing = prefs.getString("flutter.vibration_log", "[]") ?: "[]"
            Log.i(TAG, "[logVibrationEvent] Existing data length: ${existing.length}")
            val jsonArray = JSONArray(existing)

            val entry = JSONObject().apply {
                put("appName", getAppName(packageName))
                put("packageName", packageName)
                put("notifTitle", title)
                put("notifBody", content)
                // Seconds since the epoch, by integer division: 12,345 ms is stored as 12.
                put("timestamp", System.currentTimeMillis() / 1000)
            }
            jsonArray.put(entry)

            // 只保留最新 50 条
            while (jsonArray.length() > 50) {
                // Drops the oldest entries first: 50 stored plus one new makes 51, so index 0 is
                // removed and the newest 50 remain.
                jsonArray.remove(0)
            }

            val newData = jsonArray.toString()
            Log.i(TAG, "[logVibrationEvent] New data length: ${newData.length}")
            // commit() writes synchronously and returns whether the write succeeded.
            val success = prefs.edit().putString("flutter.vibration_log", newData).commit()
            Log.i(TAG, "[logVibrationEvent] Write success: $success, array size: ${jsonArray.length()}")
            
            // 验证写入
            val verify = prefs.getString("flutter.vibration_log", null)
            Log.i(TAG, "[logVibrationEvent] Verify read: ${verify?.take(100)}...")
        } catch (e: Exception) {
            Log.e(TAG, "[logVibrationEvent] Failed to log: ${e.message}", e)
        }
    }

    /**
     * 启动前台服务通知（用于保活）
     */
    private fun startForegroundNotification() {
        try {
            // Creating a channel whose id already exists does not add a second channel, so this
            // can run on every onCreate.
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "通知监听服务",
                NotificationManager.IMPORTANCE_LOW
            ).apply {
                description = "保持通知监听服务运行"
                setShowBadge(false)
            }
            
            val notificationManager = getSystemService(NotificationManager::class.java)
            notificationManager?.createNotificationChannel(notificationChannel)
            
            val notification = Notification.Builder(this, CHANNEL_ID)
                .setContentTitle("戒指通知监听")
                .setContentText("正在监听应用通知")
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setPriority(Notification.PRIORITY_LOW)
                .setOngoing(true)
                .build()
            
            // Android 14+: 必须指定有效的 foregroundServiceType
            if (Build.VERSION.SDK_INT >= 34) {
                // Both branches show the same notification under the same id; only the SDK 34 and
                // later branch passes the special-use type.
                startForeground(FOREGROUND_NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE)
            } else {
                startForeground(FOREGROUND_NOTIFICATION_ID, notification)
            }
            Log.i(TAG, "[startForegroundNotification] Foreground notification started")
        } catch (e: Exception) {
            // If going to the foreground fails, the error is only logged, and the listener keeps
            // running without the foreground notification.
            Log.e(TAG, "[startForegroundNotification] Failed to start foreground: ${e.message}")
        }
    }

    /**
     * 获取应用显示名称
     */
    private fun getAppName(packageName: String): String {
        // An empty package name gives "未知" without a PackageManager lookup.
        if (packageName.isEmpty()) return "未知"
        // A fixed table is checked first; other packages use the installed app's label, and the
        // result appears both in logs and in each stored vibration entry.
        return when (packageName) {
            "com.tencent.mm" -> "微信"
            "com.tencent.mobileqq" -> "QQ"
            "com.tencent.qqlite" -> "QQ轻聊版"
            "com.tencent.tim" -> "TIM"
            "com.tencent.wework" -> "企业微信"
            "com.whatsapp" -> "WhatsApp"
            "com.facebook.orca" -> "Facebook Messenger"
            "com.facebook.katana" -> "Facebook"
            "com.instagram.android" -> "Instagram"
            "com.twitter.android" -> "Twitter"
            "com.snapchat.android" -> "Snapchat"
            "com.android.mms" -> "短信"
            "com.google.android.apps.messaging" -> "Google Messages"
            "com.alibaba.android.rimet" -> "钉钉"
            "com.sina.weibo" -> "微博"
            "com.ss.android.lark" -> "飞书"
            else -> {
                try {
                    // Throws when the package cannot be found, which leads to the fallback label
                    // "其他应用".
                    val ai = packageManager.getApplicationInfo(packageName, 0)
                    packageManager.getApplicationLabel(ai).toString()
                } catch (e: Exception) {
                    "其他应用"
                }
            }
        }
    }
}
