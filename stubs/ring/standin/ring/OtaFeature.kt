/*
 * Ring stand-in: the firmware update (AMOTA) service, reached over a second GATT link to the ring
 * (service 00002760-08c2-11e1-9073-0e8ac72e1001, write RX ...0001, notify TX ...0002).
 * Frames: len16 LE (payload + 4), cmd, payload, CRC-32 LE of the payload; answers len16 LE, cmd, status (0 ok).
 *   1 header (48 bytes: image size LE32 at 8, image CRC-32 LE32 at 12) -> 01 0 offset LE32 (bytes the ring already
 *     holds of this same image, else 0)
 *   2 data                 -> appended to the image, no answer (the phone sends the next at once)
 *   3 verify               -> 03 0 when the image has its size and CRC, else 03 1
 *   4 reset                -> 04 0; the verified image becomes [installed]
 * A frame whose CRC does not match is answered with its cmd and status 1.
 */
package standin.ring

import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import java.io.ByteArrayOutputStream
import java.util.UUID
import java.util.zip.CRC32

class OtaFeature(private val ring: FakeRing) : RingFeature {
    var header: ByteArray? = null
    val image = ByteArrayOutputStream()
    var verified = false
    var installed: ByteArray? = null
    /** Every command received, in order. */
    val commands = mutableListOf<Int>()

    override fun onCommand(p: ByteArray) = false

    /** A write on RX from the OTA link [link]. */
    fun receive(link: RingGattShadow, f: ByteArray) {
        if (f.size < 7) return
        val len = le(f, 0, 2).toInt()
        val cmd = f[2].toInt()
        commands += cmd
        val payload = f.copyOfRange(3, minOf(f.size, 3 + len - 4))
        val crc = le(f, 3 + payload.size, 4)
        if (crc32(payload) != crc) return answer(link, cmd, 1)
        when (cmd) {
            1 -> {
                val offset = if (header?.contentEquals(payload) == true) image.size() else 0
                if (offset == 0) image.reset()
                header = payload
                verified = false
                answer(link, cmd, 0, offset)
            }
            2 -> image.write(payload)
            3 -> {
                val h = header
                verified = h != null && image.size() == le(h, 8, 4).toInt() && crc32(image.toByteArray()) == le(h, 12, 4)
                answer(link, cmd, if (verified) 0 else 1)
            }
            4 -> {
                if (verified) installed = image.toByteArray()
                answer(link, cmd, 0)
            }
            else -> answer(link, cmd, 1)
        }
    }

    private fun answer(link: RingGattShadow, cmd: Int, status: Int, offset: Int? = null) {
        val data = byteArrayOf(cmd.toByte(), status.toByte()) + (offset?.let { o -> ByteArray(4) { (o shr (8 * it)).toByte() } } ?: ByteArray(0))
        val reply = byteArrayOf(data.size.toByte(), 0) + data
        link.post {
            val ch = link.realGatt().getService(SERVICE)?.getCharacteristic(TX) ?: return@post
            @Suppress("DEPRECATION") ch.value = reply
            link.callback().onCharacteristicChanged(link.realGatt(), ch, reply)
        }
    }

    private fun le(b: ByteArray, at: Int, n: Int): Long =
        (0 until n).fold(0L) { v, i -> v or ((b.getOrElse(at + i) { 0 }.toLong() and 0xFF) shl (8 * i)) }

    companion object {
        @JvmField val SERVICE: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e1001")
        @JvmField val RX: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0001")
        val TX: UUID = UUID.fromString("00002760-08c2-11e1-9073-0e8ac72e0002")

        /** A firmware file as this ring takes it: the 48-byte header (image size LE32 at 8, its CRC-32 LE32 at 12), the image. */
        fun file(image: ByteArray): ByteArray {
            val crc = crc32(image)
            return ByteArray(48).also { h -> repeat(4) { h[8 + it] = (image.size shr 8 * it).toByte(); h[12 + it] = (crc shr 8 * it).toByte() } } + image
        }

        private fun crc32(b: ByteArray) = CRC32().apply { update(b) }.value

        /** The AMOTA service the ring offers beside its own. */
        @JvmStatic fun service(): BluetoothGattService {
            val service = BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY)
            service.addCharacteristic(BluetoothGattCharacteristic(RX, BluetoothGattCharacteristic.PROPERTY_WRITE or
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE))
            val tx = BluetoothGattCharacteristic(TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_WRITE)
            tx.addDescriptor(BluetoothGattDescriptor(FakeRing.CCCD, BluetoothGattDescriptor.PERMISSION_WRITE))
            service.addCharacteristic(tx)
            return service
        }
    }
}
