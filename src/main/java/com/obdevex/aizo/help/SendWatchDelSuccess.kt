/*
 * Delegates deletion of the watch file identified by key, returning its Boolean.
 */
package com.obdevex.aizo.help

internal suspend fun sendWatchDelSuccess(
    help: WatchHelp,
    key: String,
): Boolean = help.awaitDeleteWatchFileInstance(key)
