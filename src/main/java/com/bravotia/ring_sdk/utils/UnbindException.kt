/*
 * Carries an UnbindFailure; its message and code both read UNBIND_ followed by the failure name.
 */
package com.bravotia.ring_sdk.utils

internal class UnbindException(val failure: UnbindFailure) :
    IllegalStateException("UNBIND_${failure.name}") {
    val code: String
        get() = "UNBIND_${failure.name}"
}
