package com.bravotia.ring_sdk.utils

/** Raised when another vendor sport query is still awaiting its response. */
class VendorRequestPendingException : Exception("Vendor sport query is still pending")
