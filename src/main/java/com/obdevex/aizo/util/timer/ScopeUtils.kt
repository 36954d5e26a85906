/*
 * Launches suspend blocks on a new AndroidScope, optionally tied to a LifecycleOwner event
 * (ON_DESTROY by default); the Flow variant collects the flow inside that scope and passes each
 * value to action.
 */
package com.obdevex.aizo.util.timer

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow


fun scope(block: suspend CoroutineScope.() -> Unit) = AndroidScope().launch(block)


fun LifecycleOwner.scopeLife(
    lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
    block: suspend CoroutineScope.() -> Unit
) =
    AndroidScope(this, lifeEvent).launch(block)


fun <T> Flow<T>.scope(
    owner: LifecycleOwner? = null,
    event: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
    action: suspend (T) -> Unit
): CoroutineScope =
    AndroidScope(owner, event).launch {
        // this@scope names the receiver Flow, because plain this here is the CoroutineScope.
        this@scope.collect {
            action(it)
        }
    }
