package com.obdevex.ringsdk.ext

/** 4 bytes, lowest byte first. */
fun Int.toByteArrayLittleEndian(): ByteArray =
    byteArrayOf(this.toByte(), (this shr 8).toByte(), (this shr 16).toByte(), (this shr 24).toByte())
