/*
 * Sends the file at path via awaitCreateWatchFileInstance with the flag true, forwarding progress
 * to listener.
 */
package com.obdevex.aizo.help

import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener

internal suspend fun setCurrentWatchBgSend(
    help: WatchHelp,
    path: String,
    listener: OnFatFileProgressListener,
): Boolean = help.awaitCreateWatchFileInstance(path, true, listener)
