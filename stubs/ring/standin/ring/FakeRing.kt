/*
 * Ring stand-in (a device is not rebuilt): a plain fake ring under Robolectric. It advertises to the LE scanner,
 * takes the writes that RingGattShadow hands it, parses each frame in the format the project's code writes
 * (LEN, FLAGS, SN, payload, CRC-16/CCITT-FALSE over the payload), keeps its own state and answers each command
 * from that state with a notification frame, acknowledging where the protocol asks.
 */
package standin.ring

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.le.ScanRecord
import android.bluetooth.le.ScanResult
import com.obdevex.aizo.base.AizoBeConfig
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.Shadows.shadowOf
import java.util.UUID

class FakeRing(val mac: String, var name: String, var battery: Int = 80) {
    var rssi = -58
    var charging = false
    var firmwareVersion = "1.0.3"
    var hardwareVersion = "H1"
    var model = "R1"
    var serialNumber = "SN0001"
    var inRange = true

    /** Every payload the ring received, in order (command bytes first). */
    val received = mutableListOf<ByteArray>()
    /** ACK frames received from the phone: the SN they acknowledge and their status byte. */
    val acks = mutableListOf<Pair<Int, Int>>()

    private var link: RingGattShadow? = null
    /** The MTU the phone negotiated, and the characteristics it enabled notifications on. */
    var mtu = 23
    val notifying = mutableSetOf<UUID>()
    private var sn = 0

    fun setNotifying(uuid: UUID, on: Boolean) { if (on) notifying += uuid else notifying -= uuid }
    val connected get() = link?.isConnected == true

    /** Puts the ring in the air: a bonded-capable device with this MAC and name, found by LE scans. */
    fun install(): FakeRing {
        rings[mac] = this
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        val device = adapter.getRemoteDevice(mac)
        val shadowDevice: ShadowBluetoothDevice = shadowOf(device)
        shadowDevice.setName(name)
        shadowDevice.setType(android.bluetooth.BluetoothDevice.DEVICE_TYPE_LE)
        shadowDevice.setCreatedBond(true)
        shadowDevice.setGattConnectionInterceptor { gatt -> Shadow.extract<RingGattShadow>(gatt).connect() }
        shadowOf(adapter.bluetoothLeScanner).addScanResult(
            ScanResult(device, ScanRecord.parseFromBytes(advertisement()), rssi, System.nanoTime())
        )
        return this
    }

    /** Flags, the complete local name and the ring's discovery service UUID (16-bit DF31, Constant.BLE_DISCOVERY_UUID_RING). */
    private fun advertisement(): ByteArray {
        val n = name.toByteArray()
        return byteArrayOf(2, 0x01, 0x06, (n.size + 1).toByte(), 0x09) + n + byteArrayOf(3, 0x03, 0x31, 0xDF.toByte())
    }

    /** A second link while the first is up (the OTA one) leaves the first as the ring's link. */
    fun attach(shadow: RingGattShadow) { if (link?.isConnected != true) link = shadow }

    /** A write on the OTA service's RX: the OTA part answers on that link. */
    fun receiveOta(shadow: RingGattShadow, bytes: ByteArray) = feature<OtaFeature>().receive(shadow, bytes)

    /** The ring drops the link, as on a restart or when it leaves range. */
    fun dropLink() { link?.dropLink() }

    fun buildService(): BluetoothGattService {
        val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
        val write = BluetoothGattCharacteristic.PROPERTY_WRITE or BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
        val notify = BluetoothGattCharacteristic.PROPERTY_NOTIFY
        for ((uuid, props) in listOf(
            AizoBeConfig.HEX_WRITE to write, AizoBeConfig.BLE_NOTIFY_UUID to notify,
            AizoBeConfig.ACK_WRITE_NOTITY to (write or notify), AizoBeConfig.HEX_WRITE_ECG to write,
            AizoBeConfig.ACK_WRITE_NOTITY_ECG to (write or notify)
        )) {
            val ch = BluetoothGattCharacteristic(uuid, props, BluetoothGattCharacteristic.PERMISSION_WRITE)
            ch.addDescriptor(BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(ch)
        }
        return service
    }

    /** A write from the phone: one whole frame, or an ACK frame. */
    fun receive(uuid: UUID, bytes: ByteArray) {
        if (bytes.size < 8) return
        val len = u16(bytes, 0)
        if (len != bytes.size - 6) return
        val flags = u16(bytes, 2)
        val frameSn = u16(bytes, 4)
        val payload = bytes.copyOfRange(6, bytes.size - 2)
        if (crc16(payload) != u16(bytes, bytes.size - 2)) return
        if ((flags shr 3) and 3 == 2) {
            acks += frameSn to (payload.firstOrNull()?.toInt() ?: -1)
            return
        }
        received += payload
        onCommand(payload)
    }

    /** The ring's parts, each answering its own commands from its own state (RingFeature.kt lists them). */
    val features: List<RingFeature> = RingFeature.all(this)

    inline fun <reified T : RingFeature> feature(): T = features.filterIsInstance<T>().first()

    /** Answers one command: the first part that knows it answers from its state. */
    private fun onCommand(p: ByteArray) {
        features.firstOrNull { it.onCommand(p) }
    }

    /** Sends a data frame to the phone on the notify characteristic (askAck: the ring wants an ACK). */
    fun notify(payload: ByteArray, askAck: Boolean = false) {
        val shadow = link ?: return
        val flags = byteArrayOf((0x80 or AizoBeConfig.bleVer).toByte(), if (askAck) 0x60 else 0x40)
        val s = sn++ and 0xFFFF
        val crc = crc16(payload)
        val frame = u16b(payload.size + 2) + flags + u16b(s) + payload + u16b(crc)
        shadow.post {
            val ch = shadow.realGatt().getService(SERVICE)?.getCharacteristic(AizoBeConfig.BLE_NOTIFY_UUID) ?: return@post
            @Suppress("DEPRECATION") ch.value = frame
            shadow.callback().onCharacteristicChanged(shadow.realGatt(), ch, frame)
        }
    }

    companion object {
        const val MAX_MTU = 247
        val SERVICE: UUID = UUID.fromString("0000fe02-0000-1000-8000-00805f9b34fb")
        val CCCD: UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
        private val rings = mutableMapOf<String, FakeRing>()

        @JvmStatic fun at(mac: String): FakeRing? = rings[mac]
        fun reset() = rings.clear()

        fun u16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) shl 8) or (b[i + 1].toInt() and 0xFF)
        fun u16b(v: Int) = byteArrayOf((v shr 8).toByte(), v.toByte())
        fun hex(b: ByteArray, n: Int = b.size) = b.take(n).joinToString("") { "%02X".format(it) }

        /** CRC-16/CCITT-FALSE: poly 0x1021, init 0xFFFF. */
        fun crc16(data: ByteArray): Int {
            var crc = 0xFFFF
            for (b in data) {
                crc = crc xor ((b.toInt() and 0xFF) shl 8)
                repeat(8) { crc = if (crc and 0x8000 != 0) (crc shl 1) xor 0x1021 else crc shl 1 }
                crc = crc and 0xFFFF
            }
            return crc
        }
    }
}
