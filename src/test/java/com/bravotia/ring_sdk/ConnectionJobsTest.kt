package com.bravotia.ring_sdk

import example.RingHost
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import standin.ring.FakeRing
import standin.ring.RingGattShadow

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RingGattShadow::class])
class ConnectionJobsTest {
    private val hosts = mutableListOf<RingHost>()

    private fun host() = RingHost().also { hosts += it }

    @After
    fun tearDown() {
        hosts.forEach { it.close() }
        FakeRing.reset()
    }

    /** Job 1 and the engine lease: initialize claims the BLE session for one engine at a time. */
    @Test
    fun initializeClaimsTheSessionForOneEngine() {
        val first = host()
        assertEquals("SESSION_NOT_OWNER", first.call("getConnectionState").code)
        assertEquals("INIT_ERR", first.call("initialize", mapOf("authKey" to "not-a-key")).code)
        assertEquals(true, first.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        assertEquals("disconnected", (first.call("getConnectionState").value as Map<*, *>)["state"])

        val second = host()
        assertEquals("SESSION_OWNER_BUSY", second.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).code)
        first.close()
        assertEquals(true, second.call("initialize", mapOf("authKey" to RingHost.AUTH_KEY)).value)
        assertEquals("notImplemented", second.call("noSuchMethod").kind)
    }
}
