/*
 * Bridges BmpConvert's listener callbacks to a coroutine suspended until image conversion ends.
 * The first onStop releases the converter, then resumes with the destination path on success or an
 * empty string on failure.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.alogB
import com.jieli.bmp_convert.BmpConvert
import com.jieli.bmp_convert.OnConvertListener
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellableContinuation

class BgConvertListener(
    private val resumed: Ref.BooleanRef,
    private val convert: BmpConvert,
    private val continuation: CancellableContinuation<String>
) : OnConvertListener {

    override fun onStart(sourcePath: String) {
        alogB(sourcePath, "转换前的路径")
    }

    override fun onStop(success: Boolean, destPath: String) {
        // The shared flag makes any later onStop a no-op, so the converter is not released twice
        // and the continuation is not resumed again.
        if (resumed.element) return
        resumed.element = true
        convert.release()
        if (success) {
            alogB(destPath, "转换后的路径")
            continuation.resume(destPath)
        } else {
            continuation.resume("")
        }
    }
}
