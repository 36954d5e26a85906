package example

import android.Manifest
import android.app.Activity
import android.content.pm.PackageManager
import android.os.Looper
import android.os.SystemClock
import com.bravotia.ring_sdk.RingSdkPlugin
import com.obdevex.aizo.base.AizoProvider
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.ssl.HttpSslManager
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.servers.StandInServers
import java.time.Duration

/**
 * Flutter's part, under Robolectric: builds the engine stand-in, creates RingSdkPlugin, attaches it to the
 * engine and to an activity that holds the Bluetooth permissions, listens on the event channel, and makes
 * method calls as Dart does, idling the main looper until each reply has come.
 */
class RingHost(grantPermissions: Boolean = true) {
    val events = mutableListOf<Map<*, *>>()
    val activity: Activity
    val engine: FlutterEngine
    val plugin = RingSdkPlugin()
    /** The SDK's HTTPS servers, stood in for on this machine; the SDK is pointed at them and trusts their certificate. */
    val servers = StandInServers.shared.also {
        Constant.SERVER_BASE_URL = it.base
        HttpSslManager.trustStore = it.trustStore
    }

    init {
        val app = RuntimeEnvironment.getApplication()
        if (grantPermissions) shadowOf(app).grantPermissions(*BLE_PERMISSIONS)
        shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true)
        // Android creates the manifest's providers with the application; Robolectric does not
        Robolectric.setupContentProvider(AizoProvider::class.java)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        engine = FlutterEngine(app)
        engine.addPlugin(plugin)
        engine.attachToActivity(activity)
        engine.dartExecutor.listen(EVENTS, null, object : EventChannel.EventSink {
            override fun success(event: Any?) { events += event as Map<*, *> }
            override fun error(errorCode: String?, errorMessage: String?, errorDetails: Any?) {
                events += mapOf("error" to errorCode, "message" to errorMessage)
            }
            override fun endOfStream() {}
        })
    }

    /** A finished call: success value, or error code and message, or notImplemented. */
    data class Reply(val kind: String, val value: Any? = null, val code: String? = null, val message: String? = null) {
        fun toJson(method: String): String = JSONObject().apply {
            put("method", method); put("reply", kind)
            if (kind == "success") put("value", JSONObject.wrap(value) ?: JSONObject.NULL)
            if (kind == "error") { put("code", code); put("message", message) }
        }.toString()
    }

    /**
     * Calls [method] on the method channel and idles the main looper until it answers, or gives up once [timeout] has
     * passed on the looper's clock, which the product's own timeouts run on (the longest is startMeasure's 60 s).
     */
    fun call(method: String, args: Any? = null, timeout: Duration = Duration.ofSeconds(65)): Reply {
        var reply: Reply? = null
        engine.dartExecutor.invokeMethod(METHODS, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = Reply("error", code = errorCode, message = errorMessage)
            }
            override fun notImplemented() { reply = Reply("notImplemented") }
        })
        val end = SystemClock.uptimeMillis() + timeout.toMillis()
        idleUntil(Duration.ofDays(1)) { reply != null || SystemClock.uptimeMillis() > end }
        return reply ?: Reply("timeout")
    }

    /** Idles the main looper (worker and IO threads run for real) until [done] holds or the time is up. */
    fun idleUntil(timeout: Duration, done: () -> Boolean): Boolean {
        val end = System.nanoTime() + timeout.toNanos()
        val looper = shadowOf(Looper.getMainLooper())
        while (true) {
            looper.idleFor(Duration.ofMillis(10)) // the paused looper's clock moves with real time: delayed posts run
            if (done()) return true
            if (System.nanoTime() > end) return false
            Thread.sleep(10)
        }
    }

    /** Flutter's engine goes away: the plugin is detached from it and from the activity. */
    fun close() = engine.destroy()

    /** The events of one name that have arrived, oldest first. */
    fun events(name: String) = events.filter { it["event"] == name }

    companion object {
        const val METHODS = "com.ring.sdk/methods"
        const val EVENTS = "com.ring.sdk/events"
        /** An SDK identity in the form initialize accepts (32 hex digits). */
        const val AUTH_KEY = "0123456789abcdef0123456789abcdef"
        val BLE_PERMISSIONS = arrayOf(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT
        )

        /** JSON arguments as Flutter's codec delivers them: maps, lists, strings, numbers, booleans, null. */
        fun fromJson(v: Any?): Any? = when (v) {
            is JSONObject -> v.keys().asSequence().associateWith { fromJson(v.get(it)) }
            is JSONArray -> (0 until v.length()).map { fromJson(v.get(it)) }
            JSONObject.NULL -> null
            else -> v
        }
    }
}
