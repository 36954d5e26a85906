/*
 * Resumes a waiting coroutine once with whether a file exists on the watch, and answers false on
 * failure.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class FileExistsResumeCallback(
    private val resumed: Ref.BooleanRef,
    private val continuation: CancellableContinuation<Boolean>
) : OnWatchOpCallback<com.jieli.jl_fatfs.model.FatFile?> {

    override fun onSuccess(fat: FatFile?) {
        // The shared flag lets only the first callback decide, so a later success or failure
        // cannot resume again.
        if (!resumed.element) {
            resumed.element = true
            // A path containing "null" is treated as a missing file
            val exists =
                fat != null && !fat.path.contains("null", ignoreCase = true)
            continuation.resume(exists)
        }
    }

    override fun onFailed(error: BaseError) {
        if (!resumed.element) {
            resumed.element = true
            continuation.resume(false)
        }
    }
}
