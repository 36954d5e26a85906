/*
 * A factory that creates a new, empty concurrent map on each call, with keys kept in sorted order,
 * mapping String keys to BleCharacteristicWriter.
 */
package com.obdevex.aizo.commend

import ble.packet.BleCharacteristicWriter
import java.util.concurrent.ConcurrentSkipListMap

object AizoBtCommendWriteBleCharMap2 :
    Function0<ConcurrentSkipListMap<String, BleCharacteristicWriter>> {
    override fun invoke(): ConcurrentSkipListMap<String, BleCharacteristicWriter> =
        ConcurrentSkipListMap<String, BleCharacteristicWriter>()
}
