/*
 * Turns a BLE request's outcome into calls on an optional hex listener. Errors are logged and
 * forwarded, except on the ECG write characteristic, where the request is posted again. A success
 * reaches the listener only when the packet is pending with a payload; otherwise it becomes error
 * 5.
 */
package com.obdevex.aizo.commend

import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.commend.callback.OnBleRequrestCallback
import com.obdevex.aizo.commend.callback.OnBleRequrestHexListener
import ble.packet.BlePkgByte

internal class RequestHexCallback(
    private val listener: OnBleRequrestHexListener?,
    private val commend: AizoBtCommend,
    private val uuid: String,
) : OnBleRequrestCallback {

    override fun onError(state: Int, throwable: Throwable?, uuid: String) {
        alogB(
            "[writeHex]:写入蓝牙Characteristic核心函数 RequrestCallback回调失败," + "状态码:" + state +
                ",listener是否为空:" + (listener== null || listener is List<*> && listener.isEmpty())
                +",uuid:"+uuid
        )
        // Matches the uuid passed in, not the constructor's; ECG errors never reach the listener,
        // even when no helper exists to resend.
        if (uuid == commend.HEX_WRITE_STR_ECG) {
            //心电
            commend.getCharaHelp(uuid)?.let {
                alogB("-->uuid:$uuid " + "写入失败。再次重新发送数据--->")
                it.postRequest()
            }
            return
        }

        listener?.onError(state, throwable)
    }

    override fun onSuccess(blePkgByte: BlePkgByte) {
        alogB(
            "[requestHex]:" + "OnBleRequrestCallback:onSuccess"
        )
        if ((blePkgByte is List<*> && blePkgByte.isEmpty())
            || !blePkgByte.isPending
        ) {
            onError(5, null, uuid)
            return
        }
        listener?.let {
            val payload = blePkgByte.payload ?: return onError(5, null, uuid)
            it.onSuccess(payload)
        }
    }

    override fun sendPackage(isSuccess: Boolean) {
        if (!isSuccess) {
            // A failed package send surfaces as state 7.
            listener?.onError(7, null)
        }
    }
}
