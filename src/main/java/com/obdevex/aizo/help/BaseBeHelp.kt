/*
 * Gives helpers a lazily built scope, closed by close2, and a way to run actions on the main
 * thread.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.BleUtil
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.commend.AizoBtCommend

open class BaseBeHelp(aizoBtCommend: AizoBtCommend) {

    val scopeLazy = lazy { ALifeScope(true) }
    open fun close2() {
        scopeLazy.value.close()
    }
    val scope: ALifeScope
        get() = scopeLazy.value

    /**保证是主线程,如果当前已经是主线程就不伪造异步*/
    fun runOnMain(action: () -> Unit) {
        if (BleUtil.isMainThread()) {
            action()
            return
        }
        // Off the main thread, runOnMain returns before the action runs, because the action is
        // queued through the scope.
        scope.launch {
            Ktx.runMain { action() }.await()
        }
    }

}
