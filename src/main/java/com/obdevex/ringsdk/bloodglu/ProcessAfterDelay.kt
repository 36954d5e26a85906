/*
 * Suspends one second without blocking a thread, then has the helper process its data.
 */
package com.obdevex.ringsdk.bloodglu

import kotlinx.coroutines.delay

suspend fun processAfterDelay(helper: BloodGluHelper) {
    delay(1000)
    helper.processData()
}
