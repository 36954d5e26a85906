package com.bravotia.ring_sdk.utils

/** Raised when the session that owns a command has already been replaced. */
internal class SessionSupersededException : IllegalStateException("SESSION_SUPERSEDED")
