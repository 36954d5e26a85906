/*
 * Runs the connection-priority request on an IO worker, suspending until it completes.
 */
package com.obdevex.ringsdk

import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.aizo.ble.util.Ktx.runIo

/**
 * 请求设置连接优先级（在IO线程执行）
 */
suspend fun requestConnectionPriority() {
    runIo {
        BtHelper.requestConnectionPriority()
    }.await()
}
