/*
 * A factory that returns a new, empty, synchronized list of CoroutineContext each time it is
 * invoked.
 */
package com.obdevex.aizo.commend

import java.util.Collections
import kotlin.coroutines.CoroutineContext

object AizoBtCommendTimeoutList2 : Function0<MutableList<CoroutineContext>> {
    override fun invoke(): MutableList<CoroutineContext> =
        Collections.synchronizedList(arrayListOf())
}
