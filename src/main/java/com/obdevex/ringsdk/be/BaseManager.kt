/*
 * Base class for managers that share a lazily created coroutine scope. It runs a device install
 * check over the BLE link and can move work onto the main thread. close ends that scope.
 */
package com.obdevex.ringsdk.be

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.BleUtil
import com.obdevex.aizo.ble.util.IAwait
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.toIntBig

abstract class BaseManager {

    val aLifeScope: ALifeScope by lazy { ALifeScope() }

    fun close() {
        aLifeScope?.close()
    }

    /** 安装检测  */
    suspend fun installCheck(): Int {
        // Returns -2 when not connected and -1 when the reply is missing or shorter than three
        // bytes. Otherwise it returns the third reply byte.
        if (!BtHelper.isConnect()) {
            return -2
        }
        val await: IAwait<ByteArray?> = Ktx.runIo {
            BtHelper.requestHex(
                byteArrayOf(0x20, 0x20, 0x04, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0),
                byteArrayOf(0x40, 0x40).toIntBig()
            )
        }
        val bytes = await.tryAwait()
        if (bytes != null && bytes.size >= 3) {
            // toInt sign-extends the byte, so a reply byte of 0xFF yields -1.
            return bytes.get(2).toInt()
        }
        return -1
    }

    fun runMain(action: () -> Unit) {
        // On the main thread the action runs at once. Otherwise it is launched in aLifeScope, and
        // this call returns without waiting for it.
        if (BleUtil.isMainThread()) {
            action()
        } else {
            aLifeScope.launch {
                Ktx.runMain {
                    action()
                }.await()
            }
        }
    }
}
