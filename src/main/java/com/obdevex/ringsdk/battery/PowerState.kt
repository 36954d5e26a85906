/*
 * Parcelable holder for battery level and working mode, defaulting to 100 and 0.
 */
package com.obdevex.ringsdk.battery

import android.os.Parcelable
import kotlinx.parcelize.Parcelize

@Parcelize
data class PowerState(
    var electricity: Int = 100,
    var workingMode: Int = 0
) : Parcelable
