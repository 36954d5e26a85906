package com.obdevex.ringsdk.bean.data

/**
 * Groups PpiItemBean entries under a device and datetime; each instance gets its own new empty
 * mutable list by default.
 */
data class PpiMeasureData(
    var device: String = "",
    var datetime: Long = 0,
    var ppiData: MutableList<PpiItemBean> = arrayListOf(),
)
