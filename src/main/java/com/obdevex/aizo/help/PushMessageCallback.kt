/*
 * Receives the result of a push-message send to the watch and only logs success or failure,
 * without passing the result anywhere.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.alogB
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.base.BaseError

internal class PushMessageCallback : OnWatchOpCallback<Boolean> {
    /**
     * The Boolean value is not inspected, so a false or null result still logs onSuccess.
     */
    override fun onSuccess(isSuccess: Boolean?) {
        alogB("pushMessageInfo send onSuccess")
    }

    override fun onFailed(error: BaseError?) {
        alogB("pushMessageInfo send onFailed")
    }
}
