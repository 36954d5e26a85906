package com.obdevex.aizo.ext

/*
 * Byte conversions of the protocol: "Big" is big-endian, "Small" little-endian, both unsigned;
 * the "Endian" readers take the bytes as a signed (two's complement) number.
 */

/** Unsigned big-endian value. */
fun ByteArray.toIntBig(): Int = toLongBig().toInt()

/** Unsigned big-endian value. */
fun ByteArray.toLongBig(): Long = fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFF) }

/** Unsigned little-endian value. */
fun ByteArray.toIntSmall(): Int = reversedArray().toIntBig()

/** Signed big-endian value. */
fun ByteArray.toIntBigEndian(): Int {
    if (isEmpty()) return 0
    val bits = minOf(size, 4) * 8
    return (toIntBig() shl (32 - bits)) shr (32 - bits)
}

/** Signed little-endian value. */
fun ByteArray.toIntSmallEndian(): Int = reversedArray().toIntBigEndian()

/** Big-endian bytes; with no length, the fewest bytes that hold the value (at least one). */
fun Int.toByteBig(len: Int = minLength(toLong() and 0xFFFFFFFFL)): ByteArray = toLong().toByteBig(len)

/** Big-endian bytes of the given length. */
fun Long.toByteBig(len: Int): ByteArray = ByteArray(len) { i -> (this shr (8 * (len - 1 - i))).toByte() }

/** Little-endian bytes of the given length. */
fun Int.toByteSmall(len: Int): ByteArray = toLong().toByteSmall(len)

/** Little-endian bytes of the given length. */
fun Long.toByteSmall(len: Int): ByteArray = toByteBig(len).reversedArray()

private fun minLength(value: Long): Int {
    var len = 1
    while (len < 8 && value ushr (8 * len) != 0L) len++
    return len
}

/** Minimal hexadecimal digits, lowercase ("0", "4e2d"). */
fun Int.toHexString(): String = Integer.toHexString(this)

/** Uppercase hexadecimal, bytes separated by a space unless hasSpace is false ("AA01"). */
fun ByteArray.toHex(hasSpace: Boolean = true): String =
    joinToString(if (hasSpace) " " else "") { "%02X".format(it.toInt() and 0xFF) }

/** Sum of the unsigned bytes. */
fun ByteArray.checkSum(): Long = fold(0L) { acc, b -> acc + (b.toLong() and 0xFF) }

/** Chunks of size bytes; the last one may be shorter. */
fun ByteArray.split(size: Int): List<ByteArray> =
    if (size <= 0) listOf(this) else (indices step size).map { copyOfRange(it, minOf(it + size, this.size)) }

/** Consecutive fields of the given sizes; stops at the first one the data cannot fill. */
fun ByteArray.split(sizes: IntArray): List<ByteArray> {
    val list = ArrayList<ByteArray>(sizes.size)
    var from = 0
    for (n in sizes) {
        if (n < 0 || from + n > size) break
        list.add(copyOfRange(from, from + n))
        from += n
    }
    return list
}

/** Consecutive fields of the given sizes; stops at the first one the data cannot fill. */
@JvmName("splitSizes")
fun ByteArray.split(vararg sizes: Int): List<ByteArray> = split(sizes)

/** Binary digits, zero-padded to bits. */
fun Int.toByteString(bits: Int): String = Integer.toBinaryString(this).padStart(bits, '0').takeLast(bits)

/** Binary digits to their big-endian bytes, as many as the digits need ("0000000101000000" → 01 40). */
fun String.binaryToBytes(): ByteArray {
    val value = if (isEmpty()) 0L else toLong(2)
    return value.toByteBig(maxOf(1, (length + 7) / 8))
}

fun String.binaryToInt(): Int = if (isEmpty()) 0 else toInt(2)

/** Copies the arrays one after another into dest. */
fun Array<ByteArray>.sequCopy(dest: ByteArray) {
    var offset = 0
    for (bytes in this) {
        bytes.copyInto(dest, offset)
        offset += bytes.size
    }
}

/** The arrays joined into one. */
fun List<ByteArray>.appendToBytes(): ByteArray {
    val result = ByteArray(sumOf { it.size })
    toTypedArray().sequCopy(result)
    return result
}

/** value / divisor */
fun Int.divApp(divisor: Double): Double = this / divisor
