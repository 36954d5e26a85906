/*
 * Applies the action to each list element in order; runCatching swallows each failure so later
 * elements still run.
 */
package com.obdevex.aizo.commend

internal class CallBackLoop<T>(private val list: List<T>, private val commend: AizoBtCommend, private val action: (T) -> Unit) :
    () -> Unit {
    override operator fun invoke() {
        loop()
    }

    private fun loop() {
        for (i in list.indices) runCatching { action.invoke(list[i]) }
    }
}
