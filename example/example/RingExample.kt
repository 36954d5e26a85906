package example

import android.app.Notification
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.MediaFormat
import android.os.Process
import android.provider.Settings
import android.service.notification.StatusBarNotification
import com.blankj.utilcode.util.Utils
import com.bravotia.ring_sdk.service.CareringNotificationListenerService
import com.obdevex.ringsdk.bean.DeviceOtaHttpResp.OtaPack
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import standin.ring.DeviceInfoFeature
import standin.ring.EmotionFeature
import standin.ring.FakeRing
import standin.ring.HealthRecordsFeature
import standin.ring.HealthRecordsFeature.Record
import standin.ring.OtaFeature
import standin.ring.RingBondShadow
import standin.ring.RingGattShadow
import standin.ring.SettingsFeature
import standin.ring.SleepFeature
import standin.ring.SleepFeature.Stage
import standin.ring.SportFeature
import standin.ring.TouchFeature
import standin.ring.VoiceRecorderFeature
import java.io.File
import java.time.Duration
import java.util.Calendar

/**
 * The start: runs under Robolectric with the ring stand-in (two rings in range: A worn, B new), reads method calls
 * from a file (one a line: method name, then JSON arguments) and prints every reply and every event as JSON lines.
 * A line starting with `@` is the world's part: `@wait SECONDS`, `@notify PACKAGE TITLE TEXT…`, `@touch CODE…`.
 * In arguments, `$filePath` is the last filePath a reply gave, `$today` and `$yesterday` the date as year, month, day.
 *   mvn -B -q test -Dtest=RingExample -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RingGattShadow::class, RingBondShadow::class])
class RingExample {
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun run() {
        val ringA = FakeRing("C0:FF:EE:00:00:01", "RING-A1").worn().install()
        FakeRing("C0:FF:EE:00:00:02", "RING-B2", battery = 45).install()
        // The phone's apps: two whose notifications the SDK can forward, one it can't
        for ((pkg, label) in listOf("com.whatsapp" to "WhatsApp", "com.tencent.mm" to "WeChat", "com.example.notes" to "Notes")) {
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
        }
        // Android plays what it is handed; Robolectric's player needs to be told each file holds media
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(5_000, 0) }
        // Android's part for blankj: its manifest provider hands it the application when the app starts
        Utils.init(app)
        val host = RingHost()
        // The OTA server holds an older and a newer firmware than ring A's 1.0.3; the newer one's image is at hand
        val firmware = File(app.filesDir, "ring-fw-1.1.0.bin")
            .apply { writeBytes(OtaFeature.file(ByteArray(20_000) { (it * 7 + it / 256).toByte() })) }
        host.servers.ota.packages += listOf("1.0.1", "1.1.0").map { OtaPack(packname = "ring-fw-$it", version = it,
            desc_en = "Ring firmware $it", packsize = "${firmware.length()}") }
        // Notification access granted: Android binds the listener service, which connects
        Settings.Secure.putString(app.contentResolver, "enabled_notification_listeners",
            "${app.packageName}/${CareringNotificationListenerService::class.java.name}")
        val listener = Robolectric.buildService(CareringNotificationListenerService::class.java).create().get()
        listener.onListenerConnected()
        var printed = 0
        var filePath = ""
        val file = File(System.getProperty("calls") ?: "example/calls.txt")
        for (raw in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val line = raw.replace("\$filePath", filePath).replace("\$firmware", firmware.path)
                .replace("\$today", date(0)).replace("\$yesterday", date(1))
            val words = line.split(Regex("\\s+"))
            when (words[0]) {
                "@wait" -> host.idleUntil(Duration.ofMillis((words[1].toDouble() * 1000).toLong())) { false }
                "@notify" -> listener.onNotificationPosted(StatusBarNotification(words[1], words[1], 1, null, 10123, 0,
                    Notification.Builder(app, "chat").setContentTitle(words[2]).setContentText(words.drop(3).joinToString(" "))
                        .setSmallIcon(android.R.drawable.ic_dialog_info).build(),
                    Process.myUserHandle(), null, System.currentTimeMillis()))
                "@touch" -> ringA.feature<TouchFeature>().touch(*words.drop(1).map { Integer.decode(it) }.toIntArray())
                else -> {
                    require(!line.startsWith("@")) { "unknown line: $line" }
                    val method = words[0]
                    val json = line.substringAfter(' ', "").trim()
                    val args = if (json.isEmpty()) null else RingHost.fromJson(JSONTokener(json).nextValue())
                    extractOggTracks()
                    val reply = host.call(method, args)
                    println(reply.toJson(method))
                    filePath = filePathIn(reply.value) ?: filePath
                    // As a Flutter app does, it follows a connect with the link's outcome before its next call.
                    if (method == "connect" && reply.kind == "success") host.idleUntil(Duration.ofSeconds(20)) {
                        host.events("connectionStateChanged").lastOrNull()?.get("state") in listOf("authSuccess", "disconnected")
                    }
                }
            }
            host.idleUntil(Duration.ofMillis(300)) { false }
            while (printed < host.events.size) println(JSONObject(host.events[printed++]).put("type", "event"))
        }
    }

    /** Ring A has been worn: its parts hold a day's data, relative to the day this runs. */
    private fun FakeRing.worn() = apply {
        val now = System.currentTimeMillis()
        val midnight = HealthRecordsFeature.dayStart(now)
        fun earlierToday(part: Double) = midnight + ((now - midnight) * part).toLong()
        fun at(daysAgo: Int, hour: Int, minute: Int = 0) = Calendar.getInstance().apply {
            timeInMillis = midnight; add(Calendar.DAY_OF_MONTH, -daysAgo); set(Calendar.HOUR_OF_DAY, hour); set(Calendar.MINUTE, minute)
        }.timeInMillis
        feature<DeviceInfoFeature>().dailyHealthDataRelease = 3 // records with HRV and SOS
        feature<HealthRecordsFeature>().records += listOf(
            Record(at(1, 9), 68, hrv = 52, spo2 = 97, stress = 25, bodyTemp = 36.4, envTemp = 21.5, steps = 2400, distance = 1800, calories = 95),
            Record(at(1, 15), 82, hrv = 41, spo2 = 96, stress = 40, bodyTemp = 36.6, envTemp = 23.0, steps = 5100, distance = 3900, calories = 210),
            Record(earlierToday(0.4), 64, hrv = 58, spo2 = 98, stress = 20, bodyTemp = 36.3, envTemp = 20.5, steps = 900, distance = 600, calories = 40),
            Record(earlierToday(0.8), 118, hrv = 18, spo2 = 93, stress = 78, bodyTemp = 36.9, envTemp = 22.0, steps = 300, distance = 200,
                calories = 15, sos = true),
        )
        feature<SleepFeature>().nights += listOf(Stage(at(1, 23, 10), 1), Stage(at(1, 23, 45), 2), Stage(at(0, 1, 20), 5),
            Stage(at(0, 2), 1), Stage(at(0, 4, 30), 2), Stage(at(0, 5, 40), 1), Stage(at(0, 6, 30), 3), Stage(at(0, 6, 50), 7))
        val run = at(1, 18, 30) // a 30-minute run, not yet synced
        feature<SportFeature>().records += SportFeature.Record(run / 1000, 5, run, 1800, 4800, 36000, 1920, 133, 137, 128, 500, 72, 160,
            List(30) { SportFeature.Detail(run + it * 60_000L, 128 + it % 10, 160, 64, 1200, 500, 72, 160) })
        feature<VoiceRecorderFeature>().apply {
            for (n in 1..2) add(earlierToday(0.5 + n / 10.0) / 1000, List(150) { f -> ByteArray(40) { (f * 31 + it * n).toByte() } })
        }
        val beats = List(30) { 790 + it * 37 % 60 }
        feature<EmotionFeature>().apply { records += earlierToday(0.5) to beats; ppi = beats }
        feature<SettingsFeature>().apply { steps = 6200; distance = 4500; calories = 265 }
    }

    private fun date(daysAgo: Int) = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -daysAgo) }.let {
        """{"year":${it.get(Calendar.YEAR)},"month":${it.get(Calendar.MONTH) + 1},"day":${it.get(Calendar.DAY_OF_MONTH)}}"""
    }

    private fun filePathIn(v: Any?): String? = when (v) {
        is Map<*, *> -> v["filePath"] as? String ?: v.values.firstNotNullOfOrNull(::filePathIn)
        is List<*> -> v.firstNotNullOfOrNull(::filePathIn)
        else -> null
    }

    /** Android's MediaExtractor reads an Ogg file's Opus packets; Robolectric's serves what it is given: each new .ogg's packets. */
    private val extracted = mutableSetOf<File>()
    private fun extractOggTracks() = app.filesDir.walk().filter { it.extension == "ogg" && extracted.add(it) }.forEach { ogg ->
        val b = ogg.readBytes()
        val packets = mutableListOf<ByteArray>()
        var page = 0
        var packet = ByteArray(0)
        while (page + 27 <= b.size) { // a page: 27-byte header, segment table, segments; a segment under 255 ends a packet
            val segments = b[page + 26].toInt() and 0xFF
            var at = page + 27 + segments
            for (s in 0 until segments) {
                val len = b[page + 27 + s].toInt() and 0xFF
                packet += b.copyOfRange(at, at + len)
                at += len
                if (len < 255) { packets += packet; packet = ByteArray(0) }
            }
            page = at
        }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(ogg.path), MediaFormat.createAudioFormat("audio/opus", 48000, 1),
            packets.drop(2).fold(ByteArray(0), ByteArray::plus)) // after OpusHead and OpusTags
    }
}
