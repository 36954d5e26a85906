package com.bravotia.ring_sdk.adapter

import com.bravotia.ring_sdk.utils.EngineSession

/**
 * Process-scope owner of the shared [AndroidRingSDKAdapter] engine session.
 */
internal object RingProcessOwner {

    /**
     * One session per process. The factory supplies the adapter it manages.
     */
    val session: EngineSession<AndroidRingSDKAdapter> =
        EngineSession(factory = { AndroidRingSDKAdapter() })
}
