/*
 * Parses a raw byte array into a WatchAboutBean through its extension parser and returns that
 * result unchanged, null included.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.ext.watchAboutBean

internal suspend fun readWatchAbout(values:ByteArray): WatchAboutBean? {
    val watchAbout = values.watchAboutBean()
    return watchAbout
}
