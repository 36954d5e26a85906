package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.bravotia.ring_sdk.utils.SerialQueue

/** 1 Hz polling loop, run as a `Runnable` on the [mainHandler]. */
internal class SportPollingRunnable(private val adapter: AndroidRingSDKAdapter) : Runnable {

    /**
     * An early return here also skips the reschedule, so a stale or idle runnable ends its own
     * loop.
     */
    override fun run() {
        // Only the current owner polls, and only while connected with an active sport.
        if (adapter.sportPollingRunnable !== this || !adapter.isConnected() ||
            adapter.currentSportId == 0L) return
        // Snapshot now so the queued task can tell whether a different sport began while it
        // waited.
        val sportId = adapter.currentSportId
        val sportType = adapter.currentSportType
        SerialQueue.shared.enqueueIfIdle(label = "sportRealTime") { respond ->
            // Re-check at execution time; a stale poll releases its slot without calling the SDK.
            val canContinue = SerialQueue.shared.captureContinuation()
            if (adapter.sportPollingRunnable !== this || adapter.currentSportId != sportId ||
                !adapter.isConnected()) {
                // A stale poll answers null, where a delivered frame answers true.
                respond(null)
                return@enqueueIfIdle
            }
            // The callback re-checks this poll's owner and sportId before delivering the frame.
            ServiceSdkCommandV2.getSportLiveData(sportType, sportId,
                SportPollingLiveDataCallback(adapter, canContinue, this, sportId, respond))
        }
        // Reschedule only while this runnable is still the active poller.
        if (adapter.sportPollingRunnable === this) {
            // The 1000 ms delay gives the 1 Hz rate. It does not wait for the ring's reply.
            adapter.mainHandler.postDelayed(this, 1000L)
        }
    }
}
