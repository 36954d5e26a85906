package com.bravotia.ring_sdk.utils

object PpiIntervalProtocol {
    // Valid intervals: 0, 10, 20, 30, 60 minutes.
    private val validIntervals = setOf(0, 10, 20, 30, 60)

    // Reads PPI interval; expects a 0x21 0x20 reply frame of 7 bytes.
    fun read(send: (ByteArray, ByteArray) -> ByteArray?): Map<String, Any> {
        val response = validateFrame(send(byteArrayOf(0x21, 0x10, 0x0C), byteArrayOf(0x21, 0x20)), 0x20, 7)
        val intervalSeconds = ((response[3].toInt() and 0xFF) shl 8) or (response[4].toInt() and 0xFF)
        val defaultSeconds = ((response[5].toInt() and 0xFF) shl 8) or (response[6].toInt() and 0xFF)
        // Interval values are reported in minutes (÷60).
        return mapOf("intervalSeconds" to intervalSeconds, "interval" to intervalSeconds / 60, "defaultInterval" to defaultSeconds / 60)
    }

    // Sets PPI interval via 0x21 0x21 . Values must be in minutes and one of the valid list.
    fun write(minutes: Int, send: (ByteArray, ByteArray) -> ByteArray?): Boolean {
        require(minutes in validIntervals) { "Unsupported PPI interval" }
        val seconds = minutes * 60
        val response = validateFrame(send(byteArrayOf(0x21, 0x11, 0x0C, (seconds shr 8).toByte(), seconds.toByte()), byteArrayOf(0x21, 0x21)), 0x21, 4)
        return when (response[3].toInt()) { 0 -> false; 1 -> true; else -> throw PpiTransportUncertain() }
    }

    // Throws PpiTransportUncertain when the reply frame is missing or malformed.
    private fun validateFrame(bytes: ByteArray?, command: Int, size: Int): ByteArray {
        if (bytes == null || bytes.size != size || bytes[0].toInt() != 0x21 || bytes[1].toInt() != command || bytes[2].toInt() != 0x0C) {
            throw PpiTransportUncertain()
        }
        return bytes
    }
}
