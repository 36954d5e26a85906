package com.obdevex.ringsdk.ext

import java.util.Locale

/** Locale used to format dates and numbers. */
val appLocale: Locale
    get() = Locale.getDefault()
