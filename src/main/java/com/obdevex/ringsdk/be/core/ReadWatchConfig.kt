/*
 * Parses a raw byte array into a WatchConfigBean through its extension parser and returns that
 * result unchanged, null included.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.WatchConfigBean
import com.obdevex.ringsdk.ext.watchConfigBean

internal suspend fun readWatchConfig(values:ByteArray): WatchConfigBean? {
    val watchConfig = values.watchConfigBean()
    return watchConfig

}
