/*
 * Polls the probe GATT's remote RSSI every 1.2 seconds on the main handler, reposting itself after
 * each run.
 */
package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint

internal class LinkRssiPollingRunnable(
    private val generation: Int,
    private val adapter: AndroidRingSDKAdapter,
) : Runnable {
    @SuppressLint("MissingPermission")
    override fun run() {
        // A changed adapter generation ends the chain, because this run returns before reposting
        // itself.
        if (generation != adapter.linkRssiGeneration) return
        val activeGatt = adapter.linkRssiGatt ?: return
        if (!activeGatt.readRemoteRssi()) {
            adapter.nativeLog("D", "link rssi probe: read rejected")
        }
        adapter.mainHandler.postDelayed(this, 1_200L)
    }
}
