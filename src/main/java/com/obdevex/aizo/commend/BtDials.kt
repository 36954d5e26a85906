/*
 * Requests the watch's dial list and waits until it has been fully collected.
 * synchronizeWatchDials resets the shared allDialSize and allDials, starts a polling Interval and
 * then sends the hex request on an IO task. Each tick compares the announced count with the
 * collected list, and the interval's finish path calls error.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.sdk.bean.CurrentDials
import com.obdevex.aizo.util.timer.Interval
import java.util.concurrent.TimeUnit

object BtDials {

    var allDialSize: Int = 0
    val allDials = ArrayList<CurrentDials>()

    fun clear() {
        allDialSize = 0
        allDials.clear()
    }

    fun getWatchDials(aizoBtCommend: AizoBtCommend) {
        clear()
        aizoBtCommend.requestHex(byteArrayOf(0x10, 0x27))
    }

    /**
     * 同步表盘信息
     */
    fun synchronizeWatchDials(
        aLifeScope: ALifeScope,
        aizoBtCommend: AizoBtCommend,
        timeout: Long = 15000,
        error: () -> Unit = {},
        allBean: (List<CurrentDials>) -> Unit
    ) {
        // Clearing before the request stops entries from an earlier sync from satisfying the count
        // check.
        clear()
        var isRun = false
        val interval = Interval(timeout, 2, TimeUnit.MILLISECONDS, 0, 0)
        interval
            .subscribe { t ->
                if (allDialSize != 0 && allDialSize == allDials.size && !isRun) {
                    isRun = true
                    interval.stop(false)
                    allBean.invoke(allDials)
                }
            }.finish { error() }
            .start()
        aLifeScope.launch {
            Ktx.runIo {
                getWatchDials(aizoBtCommend)
            }.tryAwait()
        }
    }

}
