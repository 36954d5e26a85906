/*
 * Receives one sport record; the record may be null, so check it.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportRecord

fun interface SportRecordCallback {
    fun onSportRecord(record: SportRecord?)
}
