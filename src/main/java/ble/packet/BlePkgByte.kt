/*
 * Gathers the byte chunks of one BLE packet, joins them and checks a trailing CRC16 before
 * exposing the payload. Callers add chunks with addChunk, can poll isComplete against the declared
 * pkgLength, then call parse, which stores payload and, when status is 0, decodes text. Header
 * fields fix identity: equals and hashCode ignore chunks, payload, status and text.
 */
package ble.packet

import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.commend.BtPackageConfig
import com.obdevex.aizo.ext.split
import aizo.frame.Crc16Calculator
import java.io.UnsupportedEncodingException
import java.util.Collections

class BlePkgByte(
    val sendSeq: Int,
    val recipient: Int,
    val ackNumber: Int,
    val bleVersion: Int,
    val pkgLength: Int
) {
    var payload: ByteArray? = null
        private set
    var resultCode = -1
    /**
     * Recomputed on every read; pkgLength counts the two CRC bytes, e.g. chunks of 10 and 8 bytes
     * match pkgLength 18, and pkgLength 0 never completes.
     */
    val isComplete: Boolean
        get() {
            var length = 0
            for (ch in chunks) length += ch.size
            return pkgLength > 0 && pkgLength == length
        }
    val isReady: Boolean
        get() = status == 0
    val isPending: Boolean
        get() = status == 1
    private val chunks = Collections.synchronizedList(ArrayList<ByteArray>())
    /**
     * Mutable status; parse reads it through isReady, so set it before parsing.
     */
    var status = 0

    var text = ""

    fun addChunk(ch: ByteArray) {
        chunks.add(ch)
    }

    fun clearChunks() {
        if (chunks.isNotEmpty()) chunks.clear()
    }

    // 0: success, 1: crc mismatch, 3: empty chunk or bad split, -1: failure
    fun parse(): Int {
        try {
            var length = 0
            // Any empty chunk rejects the whole packet with 3 before anything is copied.
            for (i in chunks.indices) {
                val tmp = chunks[i]
                if (tmp.isEmpty()) return 3
                length += tmp.size
            }
            val bs = ByteArray(length)
            var offset = 0
            for (i in chunks) {
                if (i.isNotEmpty()) {
                    i.copyInto(bs, offset)
                    offset += i.size
                }
            }
            // last two bytes hold the crc16 of the payload
            val split = bs.split(length - 2, 2)
            if (split.size != 2) return 3
            val payload = split[0]
            val crc = split[1]

            val crcNew: ByteArray =
                Crc16Calculator.crcBytes(payload)

            // payload is set only on a CRC match, so after a mismatch it keeps any earlier value.
            return if (crc contentEquals crcNew) {
                this.payload = payload
                // Only status 0 decodes text; other statuses clear it but still return 0.
                if (isReady) {
                    try {
                        text = String(payload, charset = BtPackageConfig.CHAR_SET)
                        0
                    } catch (e: UnsupportedEncodingException) {
                        alog(e)
                        text = ""
                        -1
                    }
                } else {
                    text = ""
                    0
                }
            } else {
                alogB("验证crc16验证失败")
                1
            }
        } catch (e: Throwable) {
            alog(e)
        }
        return -1
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is BlePkgByte) return false

        if (sendSeq != other.sendSeq) return false
        if (recipient != other.recipient) return false
        if (ackNumber != other.ackNumber) return false
        if (bleVersion != other.bleVersion) return false
        if (pkgLength != other.pkgLength) return false

        return true
    }

    override fun hashCode(): Int {
        var result = sendSeq.hashCode()
        result = 31 * result + recipient.hashCode()
        result = 31 * result + ackNumber.hashCode()
        result = 31 * result + bleVersion.hashCode()
        result = 31 * result + pkgLength.hashCode()
        return result
    }

    override fun toString(): String =
        "BlePkgByte(send=$sendSeq, to=$recipient, ack=$ackNumber, bleVersion=$bleVersion, pkgLength=$pkgLength)"

}
