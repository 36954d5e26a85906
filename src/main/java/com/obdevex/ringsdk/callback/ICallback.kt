package com.obdevex.ringsdk.callback

/** result(1) = ok for commands; getters deliver the read value. */
fun interface ICallback {
    fun result(r: Int)
}
