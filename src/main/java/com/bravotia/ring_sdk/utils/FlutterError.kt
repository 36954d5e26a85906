/*
 * Error code plus optional message and details, which default to null.
 */
package com.bravotia.ring_sdk.utils

internal data class FlutterError(val code: String, val message: String?, val details: Any? = null)
