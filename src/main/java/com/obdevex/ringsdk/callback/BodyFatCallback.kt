/*
 * Reports whether body fat measuring started, then a result or an invalid measurement.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.BodyFat

interface BodyFatCallback {
    fun onStartResult(result: Boolean)
    fun onResult(bodyFat: BodyFat)
    fun onInvalid()
}
