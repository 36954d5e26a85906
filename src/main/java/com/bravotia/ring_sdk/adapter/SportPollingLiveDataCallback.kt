package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.SportLiveData
import com.obdevex.ringsdk.callback.SportLiveDataCallback

/**
 * Per-tick [getSportLiveData] completer for [SportPollingRunnable]: the frame is delivered only
 * while the tick's owner, sportId and connection are still current.
 */
internal class SportPollingLiveDataCallback(
    private val adapter: AndroidRingSDKAdapter,
    private val canContinue: () -> Boolean,
    private val pollingOwner: SportPollingRunnable,
    private val sportId: Long,
    private val respond: (Any?) -> Unit
) : SportLiveDataCallback {

    override fun onSportLiveData(liveData: SportLiveData) {
        // The map is built before the hop. temperature is always sent as 0.0.
        val data = mapOf("sportMode" to liveData.sportType, "status" to liveData.sportStatus,
            "timeID" to liveData.time, "heartRate" to liveData.hr, "steps" to liveData.step,
            "calories" to liveData.calorie, "distance" to liveData.dist, "temperature" to 0.0,
            "pace" to liveData.pace, "speed" to liveData.speed, "cadence" to liveData.cadence)
        // Owner, sportId and connection are read on mainHandler, where polling ownership changes.
        adapter.mainHandler.post {
            // A stale tick drops its frame; the queue slot is released either way.
            if (canContinue() && adapter.sportPollingRunnable === pollingOwner &&
                adapter.currentSportId == sportId && adapter.isConnected()) {
                // If no listener is set, the frame is discarded. The slot is still released below.
                adapter.onSportRealTimeData?.invoke(data)
            }
            respond(true)
        }
    }
}
