/*
 * Adapts a FatFile lookup into a yes or no answer for the wrapped Boolean callback.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.util.DialUtil
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError

class DialIdExistsCallback(
    private val callback: OnWatchOpCallback<Boolean>
) : OnWatchOpCallback<FatFile> {

    override fun onSuccess(result: FatFile?) {
        // True only when DialUtil derives a non-empty dial id from the path; a null file, or a
        // null or empty id, gives false.
        callback.onSuccess((DialUtil.pathorName2DialId(result?.path))?.isNotEmpty() ?: false)
    }

    override fun onFailed(error: BaseError?) {
        callback.onFailed(error)
    }
}
