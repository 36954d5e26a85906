/*
 * Groups a device's PPI items under one datetime, as a mutable list.
 */
package com.obdevex.ringsdk.bean

import com.obdevex.ringsdk.bean.data.PpiItemBean

data class EmotionRawData(
    val device: String,
    val datetime: Long,
    val ppiData: MutableList<PpiItemBean>,
)
