/*
 * Adapts a file-transfer listener so that a coroutine can wait for the transfer's end. Progress
 * goes to the delegate, and the first stop resumes the continuation with success or failure. The
 * shared done flag blocks any later resume.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class StopResultListener(
    private val delegate: OnFatFileProgressListener,
    private val done: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : OnFatFileProgressListener {

    /**
     * The start event is not forwarded to the delegate.
     */
    override fun onStart(filePath: String?) {

    }

    override fun onProgress(progress: Float) {
        delegate.onProgress(progress)
    }

    // Resumes only once, with true when the transfer stopped with code 0
    override fun onStop(stopFlag: Int) {
        // Resuming an already-resumed continuation throws IllegalStateException, so repeated stop
        // events are dropped.
        if (!done.element) {
            done.element = true
            continuation.resume(stopFlag == 0)
        }
    }
}
