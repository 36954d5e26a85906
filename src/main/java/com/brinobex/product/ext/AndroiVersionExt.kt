package com.brinobex.product.ext

import android.os.Build

// Each flag is true when the device runs at least that Android version.
val isAndorid6: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.M }

/**
 * Lazy keeps the first result, since SDK_INT stays the same while the process runs.
 */
val isAndorid8: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.O }

val isAndorid10: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q }

val isAndorid11: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.R }

/**
 * S is API 31, so an API 30 device gets false here.
 */
val isAndorid12: Boolean by lazy { Build.VERSION.SDK_INT >= Build.VERSION_CODES.S }
