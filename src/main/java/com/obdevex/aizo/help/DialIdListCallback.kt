/*
 * Converts a watch directory listing into dial ids for the wrapped callback, passing failures
 * through unchanged.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.base.AizoConfig
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError
import java.util.Locale

class DialIdListCallback(
    private val callback: OnWatchOpCallback<List<String>>
) : OnWatchOpCallback<ArrayList<FatFile>> {
    override fun onSuccess(result: ArrayList<FatFile>?) {
        // A null listing is reported as an empty success rather than a failure.
        if (result == null) {
            callback.onSuccess(arrayListOf())
            return
        }
        // Keeps files whose name starts with "watch" in any case. For example, a file named watch3
        // becomes "watch3" plus JL_DIAL_ID_AFT, upper-cased in the default locale.
        val ids = result.filter {
            it.isFile && it.name.startsWith("watch", true)
        }.map{
            "${it.name}${AizoConfig.JL_DIAL_ID_AFT}".uppercase(Locale.getDefault())
        }
        callback.onSuccess(ids)
    }

    override fun onFailed(error: BaseError?) {
        callback.onFailed(error)
    }

}
