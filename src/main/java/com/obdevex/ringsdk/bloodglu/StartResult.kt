/*
 * Starts a measurement through the helper and returns its bytes, which may be null.
 */
package com.obdevex.ringsdk.bloodglu

suspend fun startResult(helper: BloodGluHelper): ByteArray? {
    return helper.startMeasure()
}
