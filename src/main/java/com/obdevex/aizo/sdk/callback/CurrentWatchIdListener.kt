/*
 * Listener that receives a dial ID as a string.
 */
package com.obdevex.aizo.sdk.callback

interface CurrentWatchIdListener {
    fun watchId(id: String)
}
