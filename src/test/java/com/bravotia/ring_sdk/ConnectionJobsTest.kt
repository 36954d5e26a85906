package com.bravotia.ring_sdk

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import com.obdevex.aizo.base.LocalSaveInfo
import com.obdevex.ringsdk.base.LocalSave
import example.RingHost
import io.flutter.plugin.common.MethodChannel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ring.DeviceSetFeature
import standin.ring.FakeRing
import java.io.File
import java.time.Duration

class ConnectionJobsTest : RingTestSupport() {
    /**
     * The key that initialize accepts in these tests; any other authKey value is refused with
     * INIT_ERR, as the first test shows.
     */
    private val auth = mapOf("authKey" to RingHost.AUTH_KEY)

    /** Starts a call without idling: the reply lands in the returned holder. */
    private fun RingHost.callLater(method: String, args: Any?): Array<RingHost.Reply?> {
        // A one-slot array, so the anonymous Result callbacks can store the reply after this
        // function has returned; the slot stays null until the plugin answers, and callers poll it
        // with idleUntil.
        val reply = arrayOfNulls<RingHost.Reply>(1)
        // Goes straight to the engine's DartExecutor on the METHODS channel, so nothing is idled
        // here and the handler may answer later on the looper.
        engine.dartExecutor.invokeMethod(RingHost.METHODS, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply[0] = RingHost.Reply("success", result) }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                // Only the error code is kept; the message and details are dropped, so assertions
                // compare codes alone.
                reply[0] = RingHost.Reply("error", code = errorCode)
            }
            override fun notImplemented() { reply[0] = RingHost.Reply("notImplemented") }
        })
        return reply
    }

    /**
     * The state values of all connectionStateChanged events so far, in order, so a test can assert
     * a whole sequence such as connecting, connected, authSuccess.
     */
    private fun states(host: RingHost) = host.events("connectionStateChanged").map { it["state"] }

    /** The engine lease: initialize claims the BLE session for one engine at a time. */
    @Test
    fun initializeClaimsTheSessionForOneEngine() {
        LocalSave.btConnectId = "" // no SDK identity saved yet (the SDK keeps it for the process)
        LocalSaveInfo.appId = ""
        val first = host()
        // Before any initialize this engine holds no session lease, so even a read-only query is
        // refused with SESSION_NOT_OWNER.
        assertEquals("SESSION_NOT_OWNER", first.call("getConnectionState").code)
        // A wrong key fails with INIT_ERR and does not leave the engine unusable: the next
        // initialize on the same engine succeeds.
        assertEquals("INIT_ERR", first.call("initialize", mapOf("authKey" to "not-a-key")).code)
        assertEquals(true, first.call("initialize", auth).value)
        // Initialize alone does not connect, so the state reads disconnected until connect is
        // called.
        assertEquals("disconnected", (first.call("getConnectionState").value as Map<*, *>)["state"])

        val second = host()
        // While the first engine holds the lease, a second engine gets SESSION_OWNER_BUSY; closing
        // the first releases the lease, and the retry then succeeds.
        assertEquals("SESSION_OWNER_BUSY", second.call("initialize", auth).code)
        first.close()
        assertEquals(true, second.call("initialize", auth).value)
        // Once initialized, an unknown method name answers notImplemented rather than an error
        // code.
        assertEquals("notImplemented", second.call("noSuchMethod").kind)
    }

    /** The scan asks for the Bluetooth permission, then reports the rings in range; finder mode one. */
    @Test
    fun scanFindsRingsOnceBluetoothIsAllowed() {
        // Two rings with different MACs, so the finder-mode half can check that the filter keeps
        // only one of them.
        FakeRing(MAC, "RING-A1").install()
        FakeRing(MAC_B, "RING-B2").install()
        // grantPermissions = false leaves the BLE permissions ungranted, so startScan has to
        // request them, and that request is read back below.
        val host = host(grantPermissions = false)
        assertEquals(true, host.call("initialize", auth).value)
        // callLater, because the reply to this startScan only arrives after the test answers the
        // permission request below.
        val denied = host.callLater("startScan", mapOf<String, Any>())
        val request = shadowOf(host.activity as Activity).lastRequestedPermission
        // Answers the request the plugin just made with PERMISSION_DENIED for every requested
        // permission, which completes the pending startScan with an error.
        host.engine.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED }
        )
        host.idleUntil(Duration.ofSeconds(5)) { denied[0] != null }
        assertEquals("PERMISSION_DENIED", denied[0]?.code)

        // Grants the permissions on the shadow application, so the second startScan proceeds
        // without a request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*RingHost.BLE_PERMISSIONS)
        assertEquals(true, host.call("startScan", mapOf<String, Any>()).value)
        // Flattens the device lists of all devicesFound events seen so far; found() is
        // re-evaluated on every poll.
        val found = { host.events("devicesFound").flatMap { it["devices"] as List<*> }.map { it as Map<*, *> } }
        assertTrue(host.idleUntil(Duration.ofSeconds(10)) { found().size >= 2 })
        assertEquals(mapOf(MAC to "RING-A1", MAC_B to "RING-B2"), found().associate { it["macAddress"] to it["name"] })
        assertEquals(true, host.call("stopScan").value)

        // Drops the earlier scan's events, so that found() only sees results from the finder-mode
        // scan.
        host.events.clear()
        assertEquals(true, host.call("startScan", mapOf("finderMode" to true, "finderTargetMac" to MAC_B)).value)
        assertTrue(host.idleUntil(Duration.ofSeconds(10)) { found().isNotEmpty() })
        assertEquals("RING-B2", found().first()["name"])
        // MACs are compared with the colons removed, so the check holds whatever separator the
        // reported addresses use.
        assertTrue(found().all { (it["macAddress"] as String).replace(":", "") == MAC_B.replace(":", "") })
        assertEquals(true, host.call("stopScan").value)
    }

    /** Connect binds over the link, the state follows the link, and a second connect works again. */
    @Test
    fun connectFollowsTheLink() {
        val (host, ring) = connectedRing()
        assertEquals(listOf("connecting", "connected", "authSuccess"), states(host))
        // The first frame the ring received must start with this fixed hex value, as formatted by
        // FakeRing.hex.
        assertEquals("3030", FakeRing.hex(ring.received.first(), 2))
        val connected = host.call("getConnectionState").value as Map<*, *>
        assertEquals(listOf("authSuccess", true, MAC), listOf(connected["state"], connected["isConnected"], connected["pairedDeviceMac"]))
        // A connect without macAddress is refused with INVALID_ARG while the existing link stays
        // up.
        assertEquals("INVALID_ARG", host.call("connect", mapOf<String, Any>()).code)

        assertEquals(true, host.call("disconnect").value)
        // The disconnected state can arrive after disconnect has answered, so the test idles until
        // it appears.
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { state(host) == "disconnected" })
        assertEquals(false, (host.call("getConnectionState").value as Map<*, *>)["isConnected"])
        assertEquals(false, ring.connected)

        // Reconnecting the same ring has to run the whole sequence again, with up to 20 s allowed
        // to reach authSuccess.
        assertEquals(true, host.call("connect", mapOf("macAddress" to MAC)).value)
        assertTrue(host.idleUntil(Duration.ofSeconds(20)) { state(host) == "authSuccess" })
        // A link drop on the ring's side, with no call from the phone, must also bring the
        // reported state to disconnected.
        ring.dropLink()
        assertTrue(host.idleUntil(Duration.ofSeconds(5)) { state(host) == "disconnected" })
    }

    /** Pairing bonds the ring, clearGhostBond removes stale ring bonds, unbind unbinds ring and phone. */
    @Test
    fun pairClearGhostBondAndUnbind() {
        val (host, ring) = connectedRing()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        val device = adapter.getRemoteDevice(MAC)
        // pairDevice takes the MAC as a bare string argument, not a map, and the resulting bond
        // shows as isBonded.
        assertEquals(true, host.call("pairDevice", MAC).value)
        assertEquals(true, (host.call("getConnectionState").value as Map<*, *>)["isBonded"])

        // A bonded ring with another MAC stands for the stale bond; the headset is bonded too but
        // is not a ring, so clearGhostBond must leave it alone.
        val ghost = adapter.getRemoteDevice(FakeRing(MAC_B, "RING-OLD").install().mac)
        val headset = adapter.getRemoteDevice("C0:FF:EE:00:00:0A").also { shadowOf(it).setName("Headset") }
        listOf(ghost, headset).forEach { shadowOf(it).setBondState(BluetoothDevice.BOND_BONDED) }
        // Makes the three devices the adapter's bonded set, which is what clearGhostBond goes
        // through.
        shadowOf(adapter).setBondedDevices(setOf(device, ghost, headset))
        assertEquals(true, host.call("clearGhostBond").value)
        // In list order: the connected ring keeps its bond, the stale ring loses it, and the
        // headset keeps its bond.
        assertEquals(listOf(BluetoothDevice.BOND_BONDED, BluetoothDevice.BOND_NONE, BluetoothDevice.BOND_BONDED),
            listOf(device, ghost, headset).map { it.bondState })

        assertEquals(true, host.call("unbind").value)
        // unbind sends exactly one device-set request to the ring, with value 2, then removes the
        // phone's bond and clears the paired MAC to an empty string.
        assertEquals(listOf(2), ring.feature<DeviceSetFeature>().requests)
        assertEquals(BluetoothDevice.BOND_NONE, device.bondState)
        assertEquals("", (host.call("getConnectionState").value as Map<*, *>)["pairedDeviceMac"])
    }

    /** The RSSI of the connected link; none without a link. */
    @Test
    fun readConnectedRssiReadsTheLink() {
        val (host, ring) = connectedRing()
        ring.rssi = -47
        assertEquals(-47, host.call("readConnectedRssi").value)
        assertEquals(true, host.call("disconnect").value)
        // Without a link the call still succeeds, with a null value rather than an error code.
        assertEquals(null, host.call("readConnectedRssi").value)
    }

    /** The SDK writes its log files, and the adapter's log lines come as nativeLog events. */
    @Test
    fun sdkLogsAreListedAndStreamed() {
        val host = host()
        assertEquals(true, host.call("initialize", auth).value)
        // Only initialize is needed for the SDK to have written log files; their paths come back
        // as strings, and each file must be non-empty.
        val files = (host.call("getSDKLogFiles").value as List<*>).map { File(it as String) }
        assertTrue(files.isNotEmpty() && files.all { it.length() > 0 })
        // The initialize success line must already have been forwarded as a nativeLog event.
        assertTrue(host.events("nativeLog").any { it["message"] == "SDK initialized successfully" })
    }

    companion object {
        /**
         * A second ring MAC, used for the two-ring scan and for the stale bond.
         */
        const val MAC_B = "C0:FF:EE:00:00:02"
    }
}
