package com.obdevex.ringsdk.ext

import com.obdevex.aizo.ext.appendToBytes
import com.obdevex.aizo.ext.toByteBig
import com.obdevex.aizo.ext.toHexString
import com.obdevex.aizo.ext.toIntBig
import java.math.BigInteger
import java.util.Calendar

internal fun ByteArray.unicodeDecode(): String {
    val log = StringBuffer()
    // An odd trailing byte is ignored by the integer division.
    val length = this.size / 2
    for (i in 0 until length) {
        val bytes = ByteArray(2)
        System.arraycopy(this, i * 2, bytes, 0, 2)
        // Zero code units, such as padding, are dropped.
        if (bytes.toIntBig().toHexString() == "0") {
            continue
        } else {
            log.append("\\u" + bytes.toIntBig().toHexString())
        }
    }
    return log.toString().unicodeDecode()
}

/**
 * 将 "\\uXXXX" 形式的字符串转为文本
 */
internal fun String.unicodeDecode(): String {
    // The text before the first marker is blank and gets null; a piece that is not hex makes
    // decode1 throw.
    val iterable = this.split("\\u")
    val collection = ArrayList<Char?>(iterable.size)
    for (item in iterable) {
        collection.add(if (!(item.isBlank())) decode1(item) else null)
    }
    val list = collection.filterNotNull()
    return String(list.toCharArray())
}

/**
 * 两字节小端转有符号Int
 */
fun ByteArray.bytesToSignInt() = (this[1].toInt() shl 8) or (this[0].toInt() and 0xFF)

internal fun String.unicodeEncode(): ByteArray {
    val toList = this.toCharArray()
    // Each character becomes two bytes via toByteBig, and appendToBytes joins them in order.
    val map = toList.map { c -> c.toInt().toByteBig(2) }
    val appendToBytes = appendToBytes(map)
    return appendToBytes
}

internal fun ByteArray.allNullOrZero() = this.allNull() || this.allZero()

internal fun ByteArray.allNull(): Boolean {
    for (b in this) {
        // Returns true when every byte is 0xFF, and also for an empty array.
        if (b != 0xFF.toByte()) return false
    }
    return true
}

fun ByteArray.allZero(): Boolean {
    for (b in this) {
        if (b != 0 .toByte()) return false
    }
    return true
}

fun decode1(unicode: String): Char {
    return unicode.toInt(16).toChar()
}

//  posi 0开始
fun ByteArray.replacePosi(posi: Int, value: Int): ByteArray {
    // Invalid input returns the array unchanged; valid input mutates it in place.
    if (posi >= (this.size) * 8 || posi < 0 || !(value == 0 || value == 1)) return this /*报错*/
    // Position 0 is the lowest bit of the last byte; for size 2 and posi 9, index is 0 and bit 1
    // sits at string index 6.
    val index = this.size-1 - posi / 8
    val posiIndext = posi % 8
    this[index] = this[index].byteToBinary().replaceRange(7 - posiIndext, 8 - posiIndext, value.toString()).toInt(2).toByte()
    return this
}

fun ByteArray.rightPosi(posi: Int): Int {
    // Out-of-range positions read as 0.
    if (posi >= (this.size) * 8 || posi < 0 ){
        return 0
    }
    val index = this.size-1 - posi / 8
    val posiIndext = posi % 8
    val byte = this[index].byteToBinary().substring(7 - posiIndext, 8 - posiIndext).toInt()
    return byte
}

/**
 * 将Byte转为二进制字符，自动补0
 * @return 二进制字符
 */
internal fun Byte.byteToBinary(): String {
    val bytes = ByteArray(1).also { it[0]=this }
    return bytes.byteToBinary()
}

/**
 * 将Byte转为二进制字符，自动补0
 * @return 二进制字符
 */
internal fun ByteArray.byteToBinary(): String {
    // Signum 1 reads the bytes as unsigned, so byte -1 gives "11111111" and 0x05 pads to
    // "00000101".
    val biginteger = BigInteger(1,this)
    val byteToString = biginteger.toString(2)
    return String.format("%8s", byteToString).replace(" ", "0")
}

/**
 * Int→ Byte
 */
internal fun Int.toByteArray(): ByteArray {
    var bytes = ByteArray(2)
    // Keeps only the low 16 bits, big-endian: 0x12345 gives [0x23, 0x45].
    bytes[0] = (this shr 8 and 0xff).toByte()
    bytes[1] = (this and 0xff).toByte()
    return bytes
}

internal fun ByteArray.toTimeInMillis(): Long = Calendar.getInstance().also {
    it.set(
        2000 + this[0],
        this[1] - 1,
        this[2].toInt(),
        this[3].toInt(),
        this[4].toInt(),
        this[5].toInt()
    )
    // Clears the current milliseconds that getInstance carries.
    it.set(Calendar.MILLISECOND, 0)
}.timeInMillis

fun ByteArray.bytesToBinary(): String {
    val stringBuilder = StringBuffer()
    for (i in this.indices) {
        stringBuilder.append(this[i].byteToBinary())
    }
    return stringBuilder.toString()
}

fun ByteArray.bytesToBinaryLog(): String {
    val stringBuilder = StringBuffer()
    for (i in this.indices) {
        if (i!=0)
        {
            stringBuilder.append(",")
        }
        val byte=this[i]
        stringBuilder.append(byte.byteToBinary())
    }
    return stringBuilder.toString()
}


fun ByteArray.toBytesLength(maxLength: Int = 0): ByteArray {
    if (maxLength <= 0) return this
    return when {
        (maxLength <= this.size) -> {
            val byteArray = ByteArray(maxLength)
            System.arraycopy(this, 0, byteArray, 0, maxLength)
            byteArray
        }
        else -> {
            val byteArray = ByteArray(maxLength)
            // Shorter input is left-padded with zeros, so [1, 2] at length 4 becomes [0, 0, 1, 2];
            // longer input keeps its leading bytes.
            System.arraycopy(this, 0, byteArray, maxLength - this.size, this.size)
            byteArray
        }
    }
}
