/*
 * Frames outgoing transparent payloads as AA05 packets and sends them to the device, and unpacks
 * incoming AA06 packets to hand their payload to registered listeners. Sending runs inside the
 * shared lifecycle scope, with the Bluetooth request made on the IO dispatcher. Receiving goes
 * from onPacketReceived to callbackTransparentPacket, which fans out to the listener list that
 * addListener fills and resetListeners empties.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toByteSmall
import com.obdevex.aizo.ext.toIntSmallEndian
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.ByteArrayCallback
import com.obdevex.ringsdk.ext.logBx

object BeTransparentTransferUtil {
    /**
     * Created on first use and shared by every send, so all requests run in this one scope.
     */
    val aLifeScope by lazy { ALifeScope(true) }


    /**
     * Shared by every caller; listeners stay registered until resetListeners clears them.
     */
    private var transparentListeners: MutableList<ByteArrayCallback> = mutableListOf()

    /**
     * Drops every registered listener; the log line is written even when the list was already
     * empty.
     */
    fun resetListeners() {
        if (transparentListeners?.isNullOrEmpty() == false) {
            transparentListeners?.clear()
        }
        logBx("Reset transparent packet listener success")
    }

    fun sendTransparentPacket(bytes: ByteArray) {

        with(aLifeScope) {
            // AA05 + payload length (2 bytes, little endian) + payload
            launch {
                val request = Ktx.runIo {
                    // For a 3-byte payload the frame is AA 05 03 00 followed by the 3 payload
                    // bytes, 7 bytes in all.
                    BtHelper.requestHex(
                        ByteUtil.concatAll(
                            byteArrayOf(
                                0xAA.toByte(),
                                0x05.toByte()
                            ),
                            bytes.size.toByteSmall(2),
                            bytes
                        )
                    )
                }
                // Waiting here keeps the launched coroutine alive until the IO request finishes.
                request.await()
            }
        }
    }

    fun addListener(callback: ByteArrayCallback) {
        transparentListeners.add(callback)
        logBx("Set transparent packet listener success")
    }

    fun callbackTransparentPacket(bytes: ByteArray) {
        "回调设备透传数据报文：${bytes.toHex()}".logBx()

        // Each registered listener gets the same payload array through its receive method.
        ServiceSdkCommandV2.callBack(transparentListeners, {
            receive(bytes)
        }, false)
    }


    fun onPacketReceived(data: ByteArray?) {
        try {
            "收到设备透传数据报文（AA06）".logBx()
            // Packets that are null or too short to hold the header and length field are dropped
            // without notice.
            if (data == null || data.size < 4) return

            // 2-byte header, 2-byte payload length (little endian), payload
            val strings = data.split(2, 2, data.size - 4)
            if (strings.size < 3) return

            val dataLen = strings[1].toIntSmallEndian()

            // A payload shorter than its declared length is discarded, while a longer one is
            // passed on whole: with dataLen 3 and 5 trailing bytes, all 5 reach the listeners.
            if (strings[2].size >= dataLen) {
                callbackTransparentPacket(strings[2])
            }

        } catch (e: Exception) {
            "设备透传数据报文（AA06）处理异常".logBx()
        }

    }



}
