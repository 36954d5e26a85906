package com.brinobex.product.ext

import java.math.BigDecimal
import java.math.RoundingMode

/** Rounded to the nearest whole number, halves away from zero (2.5 → 3). */
fun Float.toRoundingInt(): Int = BigDecimal(toDouble()).setScale(0, RoundingMode.HALF_UP).toInt()
