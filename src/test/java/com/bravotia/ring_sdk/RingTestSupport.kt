package com.bravotia.ring_sdk

import com.bravotia.ring_sdk.adapter.AndroidRingSDKAdapter
import com.bravotia.ring_sdk.adapter.RingProcessOwner
import example.RingHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ring.FakeRing
import standin.ring.RingBondShadow
import standin.ring.RingGattShadow
import java.time.Duration

/**
 * Base of the channel tests: runs under Robolectric with the ring stand-in, hands out hosts, and closes them and
 * clears the rings after each test (the SDK's singletons live on across tests in one JVM).
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RingGattShadow::class, RingBondShadow::class])
abstract class RingTestSupport {
    private val hosts = mutableListOf<RingHost>()

    /** A host (Flutter's side), closed after the test. */
    fun host(grantPermissions: Boolean = true) = RingHost(grantPermissions).also { hosts += it }

    /**
     * A host that has initialized the SDK and is connected to [ring] (installed here), the bind done (state
     * connected, then authSuccess): both are returned.
     */
    fun connectedRing(ring: FakeRing = FakeRing(MAC, "RING-A1")): Pair<RingHost, FakeRing> {
        ring.install()
        val host = host()
        assertEquals(true, host.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        assertEquals(true, host.call("connect", mapOf("macAddress" to ring.mac)).value)
        assertTrue("ring connected", host.idleUntil(Duration.ofSeconds(20)) { state(host) == "authSuccess" })
        return host to ring
    }

    fun state(host: RingHost) = host.events("connectionStateChanged").lastOrNull()?.get("state")

    @After
    fun closeHosts() {
        hosts.forEach { host ->
            if (state(host) != null) host.call("disconnect") // also stops the adapter's reconnect after a lost link
            host.close()
        }
        hosts.clear()
        FakeRing.reset()
        uninitialize()
    }

    /**
     * The process-wide adapter forgets its initialize, so the next test's initialize runs in full with that
     * test's application (Robolectric keeps the singletons across tests, but gives each test a new application).
     */
    private fun uninitialize() {
        AndroidRingSDKAdapter::class.java.getDeclaredField("initialized").apply { isAccessible = true }
            .setBoolean(RingProcessOwner.session.resource, false)
    }

    companion object {
        const val MAC = "C0:FF:EE:00:00:01"
    }
}
