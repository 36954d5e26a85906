/*
 * Covers the notification side of the plugin: which installed apps may forward notifications, the
 * listener's access and connection state, and the ring vibration and log entry a posted
 * notification triggers. The listener service is built with Robolectric and fed
 * StatusBarNotifications directly, while results are read back over the same host's method
 * channel. The service and the host therefore share the plugin's saved app list and vibration log.
 * initialized() gives a host that holds the session but has no ring, which the last test uses for
 * the refusal path.
 */
package com.bravotia.ring_sdk

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.bravotia.ring_sdk.service.CareringNotificationListenerService
import example.RingHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.json.JSONArray
import standin.ring.VibrationExperienceFeature
import java.time.Duration

class NotificationJobsTest : RingTestSupport() {
    /**
     * A getter, so every use reads the current Robolectric application.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private fun initialized() = host().also {
        assertEquals(true, it.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
    }

    /**
     * Registers a package with a fixed label through the shadow package manager, so
     * getSupportedApps can find it and name it.
     */
    private fun install(pkg: String, label: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
    })

    /**
     * The body text is fixed, and it is what the vibration log entry is checked against.
     */
    private fun posted(pkg: String, title: String) = StatusBarNotification(
        pkg, pkg, 7, null, 10123, 0,
        Notification.Builder(app, "chat").setContentTitle(title).setContentText("see you at 8")
            .setSmallIcon(android.R.drawable.ic_dialog_info).build(),
        Process.myUserHandle(), null, System.currentTimeMillis()
    )

    /** The supported apps are the installed whitelisted ones; only whitelisted apps are saved. */
    @Test
    fun notificationAppsAreInstalledWhitelistedOnes() {
        install("com.whatsapp", "WhatsApp")
        install("com.example.chat", "Chat")
        val host = initialized()
        // Only the whitelisted WhatsApp package is offered, although both packages are installed.
        assertEquals(listOf(mapOf("packageName" to "com.whatsapp", "appName" to "WhatsApp")), host.call("getSupportedApps").value)
        // setNotificationApps answers true even with a package off the whitelist, but only the
        // whitelisted one is saved.
        assertEquals(true, host.call("setNotificationApps", listOf("com.whatsapp", "com.example.chat")).value)
        assertEquals(listOf("com.whatsapp"), host.call("getNotificationApps").value)
    }

    /** Listener access, the settings screen and the service's connection state. */
    @Test
    fun listenerAccessAndServiceState() {
        val host = initialized()
        assertEquals(false, host.call("isNotificationListenerEnabled").value)
        // Grants listener access by writing this package's service component into the
        // enabled_notification_listeners secure setting.
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${CareringNotificationListenerService::class.java.name}")
        assertEquals(true, host.call("isNotificationListenerEnabled").value)

        assertEquals(true, host.call("openNotificationListenerSettings").value)
        // The call opens the listener settings screen through an intent, which is seen as the next
        // started activity.
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(app).nextStartedActivity.action)

        assertEquals(false, host.call("isServiceConnected").value)
        val service = Robolectric.buildService(CareringNotificationListenerService::class.java).create()
        // The connection state follows the service's lifecycle: onListenerConnected sets it, and
        // destroying the service clears it.
        service.get().onListenerConnected()
        assertEquals(true, host.call("isServiceConnected").value)
        service.destroy()
        assertEquals(false, host.call("isServiceConnected").value)
    }

    /** A notification of an enabled app makes the ring vibrate and is logged; the log is read and cleared. */
    @Test
    fun enabledAppNotificationVibratesTheRingAndIsLogged() {
        val (host, ring) = connectedRing()
        host.call("setNotificationApps", listOf("com.sina.weibo"))
        val service = Robolectric.buildService(CareringNotificationListenerService::class.java).create().get()
        // Only weibo is enabled, so this instagram notification must neither vibrate the ring nor
        // be logged.
        service.onNotificationPosted(posted("com.instagram.android", "Bob"))
        service.onNotificationPosted(posted("com.sina.weibo", "Anna"))
        // An empty log reads "[]", so any other string means an entry was written.
        assertTrue(host.idleUntil(Duration.ofSeconds(10)) { host.call("getVibrationLog").value != "[]" })
        // Exactly one vibration reached the ring, with value 1, for the one enabled notification.
        assertEquals(listOf(1), ring.feature<VibrationExperienceFeature>().vibrations)

        val entry = JSONArray(host.call("getVibrationLog").value as String).getJSONObject(0)
        // weibo is not installed in this test, so the app name in the entry comes from the plugin
        // itself; it is stored along with the package, the title and the body.
        assertEquals(listOf("微博", "com.sina.weibo", "Anna", "see you at 8"),
            listOf("appName", "packageName", "notifTitle", "notifBody").map { entry.getString(it) })
        assertEquals(true, host.call("clearVibrationLog").value)
        assertEquals("[]", host.call("getVibrationLog").value)
    }

    /** The service with no ring: the vibration request is refused and nothing is logged. */
    @Test
    fun notificationWithoutRingIsNotLogged() {
        val host = initialized()
        host.call("setNotificationApps", listOf("com.tencent.mm"))
        val service = Robolectric.buildService(CareringNotificationListenerService::class.java).create().get()
        service.onNotificationPosted(posted("com.tencent.mm", "Anna"))
        // With no ring connected, the service's vibration request is refused with reason
        // notification_owner_not_ready, which only shows up as a nativeLog line.
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) {
            host.events("nativeLog").any { it["message"] == "notification_vibration reason_code=notification_owner_not_ready" }
        })
        assertEquals("[]", host.call("getVibrationLog").value)
    }
}
