/*
 * Rounds a float half-up to scale decimal places as plain text.
 */
package com.obdevex.ringsdk.util

import java.math.BigDecimal

object UiUtil {

    fun getFloatKeepStr(f: Float, scale: Int) = BigDecimal(f.toDouble()).setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
}
