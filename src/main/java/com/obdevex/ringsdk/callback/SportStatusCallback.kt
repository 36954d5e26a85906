/*
 * Single-method callback delivering one SportStatus value.
 */
package com.obdevex.ringsdk.callback

import com.obdevex.ringsdk.bean.SportStatus

fun interface SportStatusCallback {
    fun status(bean: SportStatus)
}
