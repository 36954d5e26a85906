/*
 * Delegates to awaitWatchListInstance and returns the resulting list of strings unchanged.
 */
package com.obdevex.aizo.help

internal suspend fun sendWatchWatchList(help: WatchHelp): List<String> = help.awaitWatchListInstance()
