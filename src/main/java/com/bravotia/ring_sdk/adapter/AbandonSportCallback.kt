/*
 * Sport record callback whose handler ignores every record, including null ones.
 */
package com.bravotia.ring_sdk.adapter

import com.obdevex.ringsdk.bean.SportRecord
import com.obdevex.ringsdk.callback.SportRecordCallback

class AbandonSportCallback : SportRecordCallback {
    override fun onSportRecord(record: SportRecord?) {}
}
