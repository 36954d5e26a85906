package com.obdevex.ringsdk.bean

/** One UV index reading. */
data class UvItem(val time: Long, val uvi: Float)
