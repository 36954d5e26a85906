/*
 * Provides a coroutine scope for launching UI-side work. When a lifecycle owner is passed, the
 * scope is cancelled on the chosen event, ON_DESTROY by default. Without an owner, it lives until
 * cancel() is called.
 */
package com.obdevex.ringsdk.ext

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.launch as launchJob

/**
 * Coroutine scope for async work; with a lifecycle owner it is cancelled when lifeEvent arrives.
 */
open class AndroidScope(
    lifecycleOwner: LifecycleOwner? = null,
    lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
    val dispatcher: CoroutineDispatcher = Dispatchers.Main,
) : CoroutineScope {

    /**
     * With SupervisorJob, one failing child does not cancel the others or the scope.
     */
    override val coroutineContext: CoroutineContext = dispatcher + SupervisorJob()

    init {
        lifecycleOwner?.lifecycle?.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                // Cancelling cancels every coroutine started here. Anything launched after that is
                // cancelled at once.
                if (lifeEvent == event) cancel()
            }
        })
    }

    /**
     * Returns the scope itself, so calls can be chained.
     */
    open fun launch(block: suspend CoroutineScope.() -> Unit): AndroidScope {
        launchJob { block() }
        return this
    }
}
