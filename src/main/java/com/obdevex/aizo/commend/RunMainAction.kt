/*
 * Lifts a plain callback into a suspend function that just calls it.
 */
package com.obdevex.aizo.commend

internal class RunMainAction(private val action: () -> Unit) : suspend () -> Unit {
    override suspend fun invoke() {
        action()
    }
}
