/*
 * Delegates to awaitCurrentWatchInfoInstance and returns its string result unchanged.
 */
package com.obdevex.aizo.help

internal suspend fun sendWatchCurrent(help: WatchHelp): String = help.awaitCurrentWatchInfoInstance()
