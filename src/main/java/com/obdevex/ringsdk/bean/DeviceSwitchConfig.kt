package com.obdevex.ringsdk.bean

/** Switch settings reported by the ring (7878). */
class DeviceSwitchConfig
