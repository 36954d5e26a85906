/*
 * Maps a found FatFile to its dial id for the wrapped string callback, and forwards failures as
 * they are.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.util.DialUtil
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError

class PathToDialIdCallback(
    private val callback: OnWatchOpCallback<String>
) : OnWatchOpCallback<FatFile> {

    override fun onSuccess(fat: FatFile?) {
        // A null file passes a null path to DialUtil, and whatever it returns is forwarded without
        // a check.
        val fileName = DialUtil.pathorName2DialId(fat?.path)
        callback.onSuccess(fileName)
    }

    override fun onFailed(error: BaseError?) {
        callback.onFailed(error)
    }
}
