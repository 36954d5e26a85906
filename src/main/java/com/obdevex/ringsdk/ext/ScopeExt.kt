/*
 * Helpers that create an AndroidScope and immediately launch a suspend block in it, either
 * standalone or tied to a lifecycle owner and lifecycle event, defaulting to the Main dispatcher
 * and ON_DESTROY.
 */
package com.obdevex.ringsdk.ext

import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers

/**
 * 完成异步数据请求的方法
 */
fun scope(
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
): AndroidScope {
    return AndroidScope(dispatcher = dispatcher).launch(block)
}

fun LifecycleOwner.scopeLife(
        lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
): AndroidScope {
    return AndroidScope(this, lifeEvent, dispatcher).launch(block)
}

fun Fragment.scopeLife(
        lifeEvent: Lifecycle.Event = Lifecycle.Event.ON_DESTROY,
        dispatcher: CoroutineDispatcher = Dispatchers.Main,
        block: suspend CoroutineScope.() -> Unit
): AndroidScope {
    // Passes viewLifecycleOwner rather than the Fragment, so the view's lifecycle is the one given
    // to the scope; Fragment throws IllegalStateException here if no view exists.
    return AndroidScope(this.viewLifecycleOwner, lifeEvent, dispatcher).launch(block)
}
