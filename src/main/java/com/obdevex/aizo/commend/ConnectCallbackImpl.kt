/*
 * Reacts to link events for an AizoBtCommend, which holds all the shared state: connentState, the
 * write helpers and the lifecycle scope. On connect it sets the packet size and write channel for
 * BLE or SPP, then authenticates in a coroutine and reports the outcome. Errors, disconnects and
 * outgoing data are handed straight to the same commend. After each characteristic write it frees
 * that characteristic and starts the next queued packet, favouring the ECG channel while its queue
 * is non-empty.
 */
package com.obdevex.aizo.commend

import ble.packet.StreamPacketWriter
import com.obdevex.aizo.base.AizoBeConfig
import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.ext.onErrorReturn
import com.obdevex.aizo.ble.ext.startDelay
import com.obdevex.aizo.ble.util.Ktx
import java.util.UUID

class ConnectCallbackImpl(private val commend: AizoBtCommend) : ConnectCallback {
    override fun connect() {
        // State 2 is set before authentication; connectError only resets state 1 to 0, so a later
        // failure leaves 2 in place.
        commend.connentState = 2
        commend.cleanWriteChar()
        if (commend.isBle()) {
            // BLE packets are sized to the MTU minus 3, so an MTU of 23 gives 20-byte writes.
            commend.btPackage.setWriteMaxMtu(commend.BLE_MTU - 3)
            val bleDevice = commend.bleDe.bluetoothGatt
            if (bleDevice != null) {
                val service = bleDevice.getService(commend.getUUID_SERVICE())
                // A helper is registered for each of the three write characteristics; none is
                // registered when no GATT is held.
                commend.addGattHelper(bleDevice, service, AizoBeConfig.HEX_WRITE)
                commend.addGattHelper(bleDevice, service, AizoBeConfig.ACK_WRITE_NOTITY)
                commend.addGattHelper(bleDevice, service, AizoBeConfig.HEX_WRITE_ECG)
            }

        } else if (commend.isSpp()) {
            commend.btPackage.setWriteMaxMtu(commend.SPP_MTU)
            val outputStream = commend.sppDe.outputStream
            if (outputStream != null) {
                // SPP writes go through a stream writer only when an output stream exists.
                commend.writeSppChar = StreamPacketWriter(outputStream)
            }
        }
        commend.isDestory = false
        "------>开始AizoBtCommand connect函数".alogB()
        commend.aLifeScope.launch {
            var authResult = false
            // authenticate, then wait 500 ms before evaluating the result
            Ktx.runIo { authResult = commend.connectAuthIo() }
                .onErrorReturn { authResult = false }
                .startDelay(500)
                .await()
            authResult.alogB("------鉴权结果------：")
            // While authRetryCnt is above zero the result is dropped and no connect state is set
            // here.
            if (commend.authRetryCnt > 0) {
                return@launch
            }
            if (!authResult) {
                commend.setConnectState(authResult)
            } else {
                // On success the auth report runs on IO, and if it throws the connection is
                // reported as failed.
                Ktx.runIo { commend.connectAuthReport() }
                    .onErrorReturn { commend.setConnectState(false) }
                    .await()
            }
        }

    }

    override fun connectError(throwable: Throwable, state: Int) {
        state.alogB("connectError")
        if (commend.connentState == 1) {
            commend.connentState = 0
        }
        commend.errorBack(throwable, state)
    }

    override fun deviceSendData(uuid: UUID, data: ByteArray) {
        commend.aLifeScope.launch {
            Ktx.runIo {
                // SPP links send through sppSendData; every other link writes with
                // deviceSendHexData, both on IO.
                if (commend.isSpp()) {
                    commend.sppSendData(uuid, data)
                } else commend.deviceSendHexData(uuid, data)
            }.await()
        }
    }

    override fun disconnect() {
        "be.disconnect".alogB()
        commend.close()
        // disconnectCallback(false) fires only when close has left isConnect false.
        if (!commend.isConnect) {
            commend.disconnectCallback(false)
        }
    }

    override fun onCharacteristicWrite(uuid: UUID, isSuccess: Boolean) {
        "【AizoBtCommend】onCharacteristicWrite 开始..".alogB()
        commend.aLifeScope.launch {
            Ktx.runMain { commend.getCharaHelp(uuid.toString())?.setWriting(false)//使用过后标记空闲
                // prefer the ECG characteristic while it still has queued packets
                val send = if (commend.getCharaHelp(commend.HEX_WRITE_STR_ECG) != null && commend.getCharaHelp(commend.HEX_WRITE_STR_ECG)?.queueSize()!! > 0) {
                    commend.HEX_WRITE_STR_ECG
                } else {
                    commend.HEX_WRITE_STR
                }
                val bleHelper = commend.getCharaHelp(send) ?: return@runMain null
                "【AizoBtCommend】-onCharacteristicWrite-选择的是往:${bleHelper.getCharacteristic().uuid}下发下一个报文,isWrite:${bleHelper.isWriting()} ,isSuccess:$isSuccess,开始发送下一份数据".alogB()
                // On success the chosen helper is freed and sends its next packet; on failure the
                // helper for the written uuid, or the chosen one if none matches, ends its request
                // as failed and moves on.
                if (isSuccess) {
                    bleHelper.setWriting(false)
                    bleHelper.postRequest()
                } else {
                    val failedHelper = commend.getCharaHelp(uuid.toString()) ?: bleHelper
                    failedHelper.finishCurrent(false)
                    failedHelper.postRequest()
                    uuid.toString().alogB("发送数据失败UUID")
                }
            }.startDelay(100).await()


        }
    }

}
