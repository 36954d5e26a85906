/*
 * Reports to the callback whether the user update succeeded.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.callback.BCallback

internal class UpdateBloodGluUserCallback(
    private val callback: BCallback,
    private val result: UserUpdate?
) : () -> Unit {

    override fun invoke() {
        // A null result, a missing status or a null success flag all report false.
        val responseStatus = result?.status?.success ?: false
        callback.result(responseStatus)
    }
}
