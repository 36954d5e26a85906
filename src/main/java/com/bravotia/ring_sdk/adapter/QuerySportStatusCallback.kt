/*
 * Handles the vendor's sport status reply for one query attempt. The reply is first claimed
 * through finishVendorRequest, and the overdue timer is cancelled. The rest runs on the main
 * handler, where the once-guard completes with either a SessionSupersededException or a map
 * holding the status name and, for statuses 1 to 3, the sport id. Along the way the adapter's
 * current sport id and type are updated, and sport polling stops when no sport is running.
 */
package com.bravotia.ring_sdk.adapter

import android.annotation.SuppressLint
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.SportStatus
import com.obdevex.ringsdk.callback.SportStatusCallback
import com.bravotia.ring_sdk.utils.OnceGuard
import com.bravotia.ring_sdk.utils.SessionSupersededException
import com.bravotia.ring_sdk.utils.VendorRequestSlot

internal class QuerySportStatusCallback(
    private val finishVendorRequest: () -> Boolean,
    private val adapter: AndroidRingSDKAdapter,
    private val overdue: Runnable,
    private val startedAtNanos: Long,
    private val requestAttempt: Int,
    private val vendorRequest: VendorRequestSlot.Snapshot,
    private val guard: OnceGuard<Result<Map<String, Any?>>>,
    private val canContinue: () -> Boolean,
    private val requestedMac: String?,
) : SportStatusCallback {

    @SuppressLint("MissingPermission")
    override fun status(bean: SportStatus) {
        // A false return means the request slot is already finished, so this late reply is ignored
        // and the overdue runnable is left alone.
        if (!finishVendorRequest()) {
            return
        }
        adapter.mainHandler.removeCallbacks(overdue)
        val elapsedMs = (System.nanoTime() - startedAtNanos) / 1_000_000
        adapter.nativeLog(
            "D",
            "reason_code=vendor_query_terminal attempt=$requestAttempt " +
                "vendor_request_id=${vendorRequest.requestId} elapsed_ms=$elapsedMs",
        )
        adapter.mainHandler.post {
                // The guard may have completed while this task waited in the handler queue.
                if (guard.isCompleted) return@post
                if (
                    !canContinue() ||
                    !adapter.connectionEpoch.permits(requestAttempt) ||
                    !adapter.isConnected()
                ) {
                    guard.call(Result.failure(SessionSupersededException()))
                    return@post
                }
                // The result only counts while the requested ring is still the connected one.
                if (requestedMac.isNullOrBlank() || !requestedMac.equals(adapter.connectedMac, true)) {
                    guard.call(Result.failure(SessionSupersededException()))
                    return@post
                }
                // A throwing lookup yields null, which cannot equal the non-blank requested MAC,
                // so the query fails as superseded.
                val callbackMac = try {
                    BtHelper.mac()
                } catch (e: Exception) {
                    null
                }
                if (!requestedMac.equals(callbackMac, true)) {
                    guard.call(Result.failure(SessionSupersededException()))
                    return@post
                }
                val map = mutableMapOf<String, Any?>(
                    "status" to when (bean.getSportStatus()) {
                        0 -> "noSport"
                        1 -> "active"
                        2 -> "paused"
                        3 -> "unsynced"
                        else -> "unknown"
                    }
                )
                // Status 0 clears the sport id and stops polling, while statuses 1 to 3 record the
                // id and type. For example, status 2 yields "paused" plus sportID as a string.
                if (bean.getSportStatus() == 0) {
                    adapter.currentSportId = 0L
                    adapter.stopSportPolling()
                }
                if (bean.getSportStatus() in 1..3) {
                    adapter.currentSportId = bean.getSportId()
                    adapter.currentSportType = bean.getSportType()
                    map["sportID"] = bean.getSportId().toString()
                }
                guard.call(Result.success(map))
            }
    }
}
