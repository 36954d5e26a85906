/*
 * Each function forwards straight to the extension of the same name in ByteExt and adds no logic
 * of its own.
 */
package com.obdevex.aizo.ext

/*
 * Plain forms of the byte conversions: toIntBig(bytes), split(bytes, sizes), toHex(bytes) ...
 */

fun toIntBig(bytes: ByteArray): Int = bytes.toIntBig()

fun toLongBig(bytes: ByteArray): Long = bytes.toLongBig()

/**
 * len is required here; for example toByteBig(0x1234, 1) keeps only the low byte, 34.
 */
fun toByteBig(value: Int, len: Int): ByteArray = value.toByteBig(len)

/**
 * Always uses the spaced form, for example "AA 01".
 */
fun toHex(bytes: ByteArray): String = bytes.toHex()

fun split(bytes: ByteArray, sizes: IntArray): List<ByteArray> = bytes.split(sizes)

fun toByteString(value: Int, bits: Int): String = value.toByteString(bits)

fun binaryToBytes(binary: String): ByteArray = binary.binaryToBytes()

fun sequCopy(array: Array<ByteArray>, dest: ByteArray) = array.sequCopy(dest)

fun appendToBytes(list: List<ByteArray>): ByteArray = list.appendToBytes()

fun divApp(value: Int, divisor: Double): Double = value.divApp(divisor)
