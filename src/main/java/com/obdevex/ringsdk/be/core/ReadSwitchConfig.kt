/*
 * Parses a raw byte array into a SwitchConfig using the switch_ extension and returns its result,
 * null included.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.switch_
import com.obdevex.aizo.sdk.result.SwitchConfig

internal suspend fun readSwitchConfig(values:ByteArray):SwitchConfig?{
    val switchConfig:SwitchConfig? = values.switch_()
    return switchConfig
}
