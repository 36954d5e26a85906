/*
 * Thrown when a PPI reply is missing or malformed, so the outcome is unknown.
 */
package com.bravotia.ring_sdk.utils

class PpiTransportUncertain : Exception("PPI transport result unknown; reconnect required")
