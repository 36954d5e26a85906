/*
 * Supplies a new, empty concurrent map, sorted by its String keys, from request keys to BLE
 * request callbacks each time it is invoked.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.commend.callback.OnBleRequrestCallback
import java.util.concurrent.ConcurrentSkipListMap

internal object RequestCallbackMapFactory : () -> ConcurrentSkipListMap<String, OnBleRequrestCallback> {
    override fun invoke(): ConcurrentSkipListMap<String, OnBleRequrestCallback> {
        return ConcurrentSkipListMap()
    }
}
