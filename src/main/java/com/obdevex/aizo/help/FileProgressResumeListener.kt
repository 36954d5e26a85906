/*
 * Resumes a coroutine once when a FAT file operation stops, and ignores start and progress events.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class FileProgressResumeListener(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : OnFatFileProgressListener {

    override fun onStart(srcPath: String?) {
    }

    override fun onStop(opCode: Int) {
        if (!resumed.element) {
            resumed.element = true
            // Op code 0 counts as success. Any other code resumes with false, and later stops are
            // dropped by the shared flag.
            continuation.resume(opCode == 0)
        }
    }

    override fun onProgress(progress: Float) {
    }
}
