/*
 * Supplies a fresh ALifeScope on each call, through one shared function object held in the
 * companion.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.util.ALifeScope

internal class ALifeScopeProvider private constructor() : () -> ALifeScope {

    override operator fun invoke(): ALifeScope = ALifeScope()

    companion object {
        val instance = ALifeScopeProvider()
    }
}
