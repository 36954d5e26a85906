package com.obdevex.ringsdk.ext

/*
 * Call forms of the log helpers without a receiver: logIx(msg) / logIx(msg, tag). Kept apart from
 * LogExt.kt because the extensions have the same JVM signatures.
 */
fun logIx(msg: Any?, tag: String? = null) = msg.logIx(tag)

fun logEx(msg: Any?, tag: String? = null) = msg.logEx(tag)

fun logBx(msg: Any?, tag: String? = null) = msg.logBx(tag)
