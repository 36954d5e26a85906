package com.obdevex.ringsdk.bean

/** Device settings (7878). dailyHealthDataRelese 3 = daily health through raw-data sessions. */
data class WatchConfigBean(
    val dailyHealthDataRelese: Int = 0,
)
