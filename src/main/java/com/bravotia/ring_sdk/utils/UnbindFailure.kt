/*
 * Names the two unbind failure kinds that UnbindException turns into codes.
 */
package com.bravotia.ring_sdk.utils

internal enum class UnbindFailure { SUPERSEDED, CLEANUP_FAILED }
