/*
 * Holds a cancel-all outcome: active flag, cleared pending count, effect flag.
 */
package com.bravotia.ring_sdk.utils

data class CancelAllResult(
        val activeCancelled: Boolean,
        val pendingCleared: Int,
        val hadEffect: Boolean
)
