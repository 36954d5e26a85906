/*
 * Creates a new Handler bound to the main looper on each invocation.
 */
package com.obdevex.aizo.commend

import android.os.Handler
import android.os.Looper

internal object HandlerFactory : () -> Handler {
    override operator fun invoke(): Handler {
        return Handler(Looper.getMainLooper())
    }

}
