package com.obdevex.aizo.ext

import com.obdevex.aizo.bean.ChartSetData
import com.obdevex.ringsdk.ext.toBytesLength
import java.nio.charset.Charset

/** UTF-8: up to 3 bytes for the characters the device shows. */
class UF8 : ChartSetData("UTF-8", 0x03)

/** The longest start of the text whose encoding fits in range bytes (characters are never cut). */
fun String.subStringByByte(charset: ChartSetData = UF8(), range: Int): String {
    val cs = Charset.forName(charset.name)
    var end = 0
    var bytes = 0
    while (end < length) {
        val next = if (Character.isHighSurrogate(this[end]) && end + 1 < length) end + 2 else end + 1
        val n = substring(end, next).toByteArray(cs).size
        if (bytes + n > range) break
        bytes += n
        end = next
    }
    return substring(0, end)
}

/** The text encoded, cut to whole characters within len bytes, then zero-padded to len bytes. */
fun String.toByteArraryByByte(charset: ChartSetData = UF8(), len: Int): ByteArray =
    subStringByByte(charset, len).toByteArray(Charset.forName(charset.name)).copyOf(len)

/** The text's bytes fitted to len (see ByteArray.toBytesLength). */
fun String.toBytesLength(len: Int): ByteArray = toByteArray().toBytesLength(len)
