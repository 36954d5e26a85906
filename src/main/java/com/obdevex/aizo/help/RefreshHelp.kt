/*
 * Asks the watch to refresh each kind of reading over aizoBtCommend, with one suspend method per
 * reading. Each method builds a command with AizoComHelp, sends it via requestHex inside
 * Ktx.runIo, and passes the result to tryAwait. refreshAll calls the readings in a fixed order,
 * and each call returns before the next starts.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.startDelay
import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp

class RefreshHelp(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {
    /**
     * Passed to startDelay by every request method except sleep.
     */
    private val refreshDelay = 300L

    /**
     * The getCommod argument pair differs between readings and is the only thing that picks which
     * command is sent.
     */
    suspend fun heartRate() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x31, 0x31))
            }, refreshDelay)
        )
    }

    suspend fun bloodPressure() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x31, 0x33))
            }, refreshDelay)
        )
    }

    suspend fun bloodOxygen() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x32, 0x32))
            }, refreshDelay)
        )
    }

    suspend fun step() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x33, 0x33))
            }, refreshDelay)
        )
    }

    suspend fun sport() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x36, 0x36))
            }, refreshDelay)
        )
    }

    fun release() {
    }

    suspend fun temperature() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x31, 0x35))
            }, refreshDelay)
        )
    }

    suspend fun pressure() {
        tryAwait(
            startDelay(Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x31, 0x32))
            }, refreshDelay)
        )
    }

    /**
     * Unlike the other requests, this one goes straight to tryAwait without startDelay or
     * refreshDelay.
     */
    suspend fun sleep() {
        tryAwait(
            Ktx.runIo {
                aizoBtCommend.requestHex(AizoComHelp.getCommod(0x35, 0x35))
            }
        )
    }

    suspend fun battery() {
        tryAwait(
            startDelay(Ktx.runIo {
                // Battery uses the single-argument getWatchInfo command instead of a getCommod
                // pair.
                aizoBtCommend.requestHex(AizoComHelp.getWatchInfo(0x02))
            }, refreshDelay)
        )
    }

    /**
     * Because the calls are sequential, a request that suspends for a long time holds back every
     * later one, so sleep is sent last.
     */
    suspend fun refreshAll() {
        step()
        battery()
        pressure()
        bloodOxygen()
        release()
        sport()
        temperature()
        bloodPressure()
        heartRate()
        sleep()
    }
}
