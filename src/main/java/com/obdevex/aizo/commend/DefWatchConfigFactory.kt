/*
 * Returns a new default WatchConfig every time it is invoked.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.sdk.result.WatchConfig

internal object DefWatchConfigFactory : () -> WatchConfig {
    override operator fun invoke(): WatchConfig {
        return WatchConfig()
    }

}
