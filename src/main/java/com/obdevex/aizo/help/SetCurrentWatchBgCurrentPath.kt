/*
 * Fetches the current watch info string via awaitCurrentWatchInfoInstance for background handling.
 */
package com.obdevex.aizo.help

internal suspend fun setCurrentWatchBgCurrentPath(help: WatchHelp): String =
    help.awaitCurrentWatchInfoInstance()
