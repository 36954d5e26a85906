/*
 * Single-method callback delivering a success flag; a Kotlin lambda can implement it.
 */
package com.obdevex.ringsdk.callback

fun interface BCallback {
    fun result(result: Boolean)
}
