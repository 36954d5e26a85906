/*
 * Extension functions that pass a value's string form, optionally prefixed by a tag, to EiotLog,
 * plus one that hands a Throwable to it.
 */
package com.obdevex.ringsdk.ext

import com.obdevex.ringsdk.util.EiotLog

fun Any?.logIx(tag: String? = null) {
    // A null or blank tag logs the bare string, and a null receiver prints as "null".
    EiotLog.i(if (tag == null || tag.isBlank()) this.toString() else tag + ":" + this.toString())
}

fun Any?.logEx(tag: String? = null) {
    EiotLog.e(if (tag == null || tag.isBlank()) this.toString() else tag + ":" + this.toString())
}

fun Any?.logBx(tag: String? = null) {
    EiotLog.b(if (tag == null || tag.isBlank()) this.toString() else tag + ":" + this.toString())
}

fun Throwable.alog() {
    EiotLog.e(this)
}
