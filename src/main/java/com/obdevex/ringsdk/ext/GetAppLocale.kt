package com.obdevex.ringsdk.ext

import java.util.Locale

/** Same value as [appLocale]; own file because the property's JVM getter has this name. */
fun getAppLocale(): Locale = appLocale
