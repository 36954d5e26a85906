package com.obdevex.aizo.commend.callback

/**
 * 设备信息同步结果监听
 */
interface OnBtSynchListener {
    /**
     * Only a boolean is passed, so a failure carries no error detail.
     */
    fun synchResult(isSuccess: Boolean)
}
