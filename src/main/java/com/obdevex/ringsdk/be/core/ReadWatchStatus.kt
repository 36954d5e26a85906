/*
 * Parses a raw byte array into a WatchStatusBean through its extension parser and returns that
 * result unchanged, null included.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.WatchStatusBean
import com.obdevex.ringsdk.ext.watchStatusBean

internal suspend fun readWatchStatus(values:ByteArray): WatchStatusBean?{
    val watchStatus:WatchStatusBean? = values.watchStatusBean()
    return watchStatus
}
