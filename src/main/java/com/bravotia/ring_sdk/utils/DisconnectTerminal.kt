/*
 * Routes finish calls through a OnceGuard into a dispatched step that checks currency, link state
 * and cleanup before replying.
 */
package com.bravotia.ring_sdk.utils

/// Runs the disconnect terminal at most once; a stale terminal replies `false` without cleanup.
internal class DisconnectTerminal(
    dispatch: (() -> Unit) -> Unit,
    isCurrent: () -> Boolean,
    isDisconnected: () -> Boolean,
    cleanup: (String) -> Unit,
    reply: (Boolean) -> Unit
) {
    private val terminal = OnceGuard<Pair<String, Boolean>> { (source, accepted) ->
        dispatch {
            if (!isCurrent()) {
                reply(false)
                return@dispatch
            }
            val linkIsGone = try { isDisconnected() } catch (_: Exception) { false }
            // Cleanup runs only when the link reports gone; a throw from either step counts as
            // failure.
            val cleaned = linkIsGone && try { cleanup(source); true } catch (_: Exception) { false }
            // Success needs both caller acceptance and completed cleanup.
            reply(accepted && cleaned)
        }
    }

    fun finish(source: String, accepted: Boolean) {
        terminal.call(source to accepted)
    }
}
