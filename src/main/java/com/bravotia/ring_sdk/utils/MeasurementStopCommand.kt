package com.bravotia.ring_sdk.utils

internal object MeasurementStopCommand {
    /// Sends the 0x31 stop packet for a measurement type. Only `true` is an explicit ACK.
    fun send(type: Int, request: (ByteArray, ByteArray) -> ByteArray?): Boolean {
        // type is sent as a single byte.
        require(type in 0..0xFF)
        val receiveLane = byteArrayOf(0x71, 0x51)
        val response = request(byteArrayOf(0x31, 0x51, type.toByte(), 0x02), receiveLane)
        // Needs at least 4 bytes: a header matching the receive lane, and 0x01 at index 3.
        return response != null && response.size >= 4 &&
            response[0] == receiveLane[0] && response[1] == receiveLane[1] && response[3] == 0x01.toByte()
    }
}
