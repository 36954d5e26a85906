package com.obdevex.ringsdk.ext

/*
 * Function forms of Long.cleanDay() / Long.cleanMillSec() and ByteArray.bytesToBinary(); in their
 * own file because the extensions have the same JVM signatures.
 */
fun cleanDay(time: Long): Long = time.cleanDay()

fun cleanMillSec(time: Long): Long = time.cleanMillSec()

fun bytesToBinary(b: ByteArray): String = b.bytesToBinary()
