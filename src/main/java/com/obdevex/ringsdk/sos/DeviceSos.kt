package com.obdevex.ringsdk.sos

/** SOS switch state reported by the ring (8241). */
data class DeviceSos(val state: Byte = 0)
