package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.SportRecordCallback

/**
 * A no-op listener for a `stopSport` whose record is not needed.
 * The record passed to sportStop here is ignored; sport records are read through syncSportData.
 */
internal class StopSportCallback : SportRecordCallback {
    /**
     * Every record, including null, is dropped.
     */
    override fun onSportRecord(record: SportRecord?) { /* record ignored */ }
}
