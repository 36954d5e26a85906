package example

import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ring.FakeRing
import standin.ring.RingGattShadow
import java.io.File

/**
 * The start: runs under Robolectric with the ring stand-in (two rings in range), reads method calls from a
 * file (one a line: method name, then JSON arguments) and prints every reply and every event as JSON lines.
 *   mvn -B -q test -Dtest=RingExample -Dsurefire.failIfNoSpecifiedTests=false -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RingGattShadow::class])
class RingExample {
    @Test
    fun run() {
        FakeRing("C0:FF:EE:00:00:01", "RING-A1").install()
        FakeRing("C0:FF:EE:00:00:02", "RING-B2", battery = 45).install()
        val host = RingHost()
        var printed = 0
        val file = File(System.getProperty("calls") ?: "example/calls.txt")
        for (line in file.readLines().map { it.trim() }.filter { it.isNotEmpty() && !it.startsWith("#") }) {
            val method = line.substringBefore(' ')
            val json = line.substringAfter(' ', "").trim()
            val args = if (json.isEmpty()) null else RingHost.fromJson(JSONTokener(json).nextValue())
            val reply = host.call(method, args)
            println(reply.toJson(method))
            // As a Flutter app does, it follows a connect with the link's outcome before its next call.
            if (method == "connect" && reply.kind == "success") host.idleUntil(java.time.Duration.ofSeconds(20)) {
                host.events("connectionStateChanged").lastOrNull()?.get("state") in listOf("authSuccess", "disconnected")
            }
            host.idleUntil(java.time.Duration.ofMillis(300)) { false }
            while (printed < host.events.size) println(JSONObject(host.events[printed++]).put("type", "event"))
        }
    }
}
