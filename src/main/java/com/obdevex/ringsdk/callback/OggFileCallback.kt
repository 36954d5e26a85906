/*
 * Single-method callback that receives the file's bytes.
 */
package com.obdevex.ringsdk.callback

fun interface OggFileCallback {
    fun onResult(bytes: ByteArray)
}
