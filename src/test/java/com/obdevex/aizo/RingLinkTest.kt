package com.obdevex.aizo

import aizo.frame.PacketBuilder
import android.os.Looper
import ble.packet.BleCharacteristicWriter
import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.base.AizoProvider
import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.ble.lib.BleDevice
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.callback.OnBtAuthListener
import com.obdevex.aizo.sdk.callback.AizoDeviceConnectCallback
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import standin.ring.FakeRing
import standin.ring.RingGattShadow
import java.util.UUID
import kotlin.concurrent.thread

/** The link the jobs rest on: BleDevice and AizoBtCommend against the ring stand-in, without the plugin. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RingGattShadow::class])
class RingLinkTest {
    private lateinit var ring: FakeRing

    @Before
    fun setUp() {
        // The SDK's content provider is set up before each test, ahead of building any link
        // object.
        Robolectric.setupContentProvider(AizoProvider::class.java)
        // Each test gets a freshly installed ring, and tearDown clears it with FakeRing.reset.
        ring = FakeRing("C0:FF:EE:00:00:09", "RING-L9").install()
    }

    @After
    fun tearDown() = FakeRing.reset()

    /**
     * This pumps the main looper every 10 ms until done holds or 15 seconds pass, then fails the
     * test if done is still false.
     */
    private fun idleUntil(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 15_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    @Test
    fun bleDeviceSetsUpTheLinkAndCarriesWritesAndNotifications() {
        val events = mutableListOf<String>()
        val notified = mutableListOf<ByteArray>()
        // The 247 passed here is the MTU the ring is expected to have negotiated once connected.
        val device = BleDevice(ring.mac, null, 247, 1, false, 5, FakeRing.SERVICE, AizoBeConfig.BLE_NOTIFY_UUID, listOf())
        device.addCallback(object : ConnectCallback {
            override fun connect() { events += "connect" }
            override fun connectError(throwable: Throwable, state: Int) { events += "error $state" }
            override fun deviceSendData(uuid: UUID, data: ByteArray) { notified += data }
            override fun disconnect() { events += "disconnect" }
            override fun onCharacteristicWrite(uuid: UUID, isSuccess: Boolean) { events += "write $isSuccess" }
        })
        device.connect()
        idleUntil { "connect" in events }
        // Connecting must both negotiate the MTU and enable notifications on the notify
        // characteristic before the connect callback is counted.
        assertEquals(247, ring.mtu)
        assertTrue(AizoBeConfig.BLE_NOTIFY_UUID in ring.notifying)

        val gatt = device.bluetoothGatt!!
        val writer = BleCharacteristicWriter(gatt, gatt.getService(FakeRing.SERVICE).getCharacteristic(AizoBeConfig.HEX_WRITE))
        // The request is wrapped by PacketBuilder, but the ring records only the unwrapped payload
        // 39 01.
        assertTrue(writer.writeCharacteristic(PacketBuilder.buildPacket(byteArrayOf(0x39, 0x01))))
        idleUntil { notified.isNotEmpty() }
        assertTrue("write true" in events)
        assertArrayEquals(byteArrayOf(0x39, 0x01), ring.received.single())
        // The ring's answer comes back whole: LEN, FLAGS, SN, payload 79 01 charging battery, CRC.
        assertArrayEquals(byteArrayOf(0x79, 0x01, 0, 80), notified.single().copyOfRange(6, 10))

        device.disconnect()
        idleUntil { "disconnect" in events }
        assertEquals(false, device.isConnect())
    }

    @Test
    fun aizoBtCommendBindsThenMatchesRepliesAndAcknowledges() {
        val auth = mutableListOf<Int>()
        var connected = false
        // The host receives only connect and disconnect callbacks; connection errors are ignored
        // here.
        val commend = AizoBtCommend(ring.mac, null, 1, false, 5, "RingFlutterSDK", false)
        commend.onBtAuthListener = object : OnBtAuthListener {
            override fun authStart() { auth += 0 }
            override fun authResult(result: Int) { auth += result }
        }
        commend.addCallback(object : AizoDeviceConnectCallback {
            override fun connect() { connected = true }
            override fun disconnect() { connected = false }
            override fun connectError(throwable: Throwable, state: Int) {}
        })
        commend.connect()
        // The first frame the ring receives is checked to be the bind request.
        idleUntil { connected }
        // The bind request went first, and the ring's acceptance (70 70 01) was reported before connecting.
        assertEquals("3030", FakeRing.hex(ring.received.first(), 2))
        // authStart records 0 and authResult records the result it is given, so the list shows a
        // start followed by result 1.
        assertEquals(listOf(0, 1), auth)

        // A request is matched to the reply carrying its key (78 78), whatever else arrives.
        var reply: ByteArray? = null
        // requestHex runs on its own thread because it returns only once a matching reply is
        // found. Meanwhile the test thread has to keep idling the main looper so that the reply
        // gets delivered.
        thread { reply = commend.requestHex(byteArrayOf(0x38, 0x38, 0x03, 26, 1, 1, 0, 0, 0), byteArrayOf(0x78, 0x78)) }
        idleUntil { reply != null }
        assertArrayEquals(byteArrayOf(0x78, 0x78, 0x03, 80), reply)

        // A frame that asks for an ACK gets one carrying its sequence number and status 0 (CRC good).
        ring.notify(byteArrayOf(0x73, 0x73, 26, 1, 1, 0, 0, 0), askAck = true)
        idleUntil { ring.acks.isNotEmpty() }
        // The ring records each ACK it receives as a pair, and the second element is the status.
        assertEquals(0, ring.acks.single().second)
        commend.disconnect()
    }
}
