/*
 * Pairs an integer state with an optional BlePkgByte, both fixed at construction and readable
 * afterward. A constructor that is not given a value leaves the state at 0 or the packet null.
 */
package com.obdevex.aizo.bean

import ble.packet.BlePkgByte

class BlePkgByteCall {
    private var mState: Int = 0
    private var mBlePkgByte: BlePkgByte? = null

    constructor(state: Int) {
        mState = state
    }

    constructor(state: Int, blePkgByte: BlePkgByte?) {
        mState = state
        mBlePkgByte = blePkgByte
    }

    constructor(blePkgByte: BlePkgByte?) {
        mBlePkgByte = blePkgByte
    }

    fun getState(): Int {
        return mState
    }

    fun getBlePkgByte(): BlePkgByte? {
        return mBlePkgByte
    }
}
