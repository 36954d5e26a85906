package com.obdevex.aizo.ext

/** Either a value (Success) or nothing (OtherWise), for an exhaustive when. */
sealed class BooleanExt<out T>

object OtherWise : BooleanExt<Nothing>()

class Success<T>(val data: T) : BooleanExt<T>()
