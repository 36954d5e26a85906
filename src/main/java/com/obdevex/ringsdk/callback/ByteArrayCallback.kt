/*
 * Single-method callback that receives one raw byte array.
 */
package com.obdevex.ringsdk.callback

fun interface ByteArrayCallback {
    fun receive(bytes: ByteArray)
}
