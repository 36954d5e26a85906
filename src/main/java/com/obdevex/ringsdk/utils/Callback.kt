/*
 * A generic fun interface that delivers a nullable result of type T, so a lambda can be passed
 * directly.
 */
package com.obdevex.ringsdk.utils

fun interface Callback<T> {
    fun result(data: T?)
}
