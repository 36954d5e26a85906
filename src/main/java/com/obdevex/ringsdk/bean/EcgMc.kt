package com.obdevex.ringsdk.bean

/** One ECG data packet: its index and its split fields. */
data class EcgMc(val index: Int, val list: List<ByteArray>)
