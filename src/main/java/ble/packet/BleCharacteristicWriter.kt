/*
 * Sends queued packages to one GATT characteristic one chunk per postRequest call. postRequest
 * writes the head package's current chunk through writeCharacteristic; once the stack accepts the
 * write, the chunk is consumed, and a package with no chunks left is reported as sent and removed
 * by finishCurrent. The writing flag is shared by these methods: an accepted write leaves it true,
 * so later postRequest calls send nothing until setWriting(false) or reset clears it.
 */
package ble.packet

import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
import android.bluetooth.BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.ext.toHex
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 描述: 基于 characteristic 的分包写入队列，负责顺序写入与连续写判定
 */
class BleCharacteristicWriter(
    val gatt: BluetoothGatt,
    private val characteristic: BluetoothGattCharacteristic
) {
    /**
     * Packages wait in arrival order; only the head is written, and it leaves the queue only
     * through finishCurrent or reset.
     */
    private val queue: ConcurrentLinkedQueue<SendPackage> = ConcurrentLinkedQueue()
    /**
     * True while a write accepted by the stack is outstanding; set from writeCharacteristic's
     * result and cleared only by setWriting, reset or a thrown exception.
     */
    private var writing = false
    private var lastWriteTime: Long = -1
    private val lock = Any()
    private var state = -1

    fun queueSize(): Int = queue.size

    fun isWriting(): Boolean = writing

    /**
     * Locks this instance, the same monitor postRequest holds around its write step, so adding a
     * package never interleaves with that step.
     */
    @Synchronized
    fun enqueue(sendPackage: SendPackage) { queue.offer(sendPackage) }

    /**
     * Drops every pending package without calling notifySent or notifyError on it, and lets
     * postRequest send again.
     */
    fun reset() {
        this.queue.clear()
        this.writing = false
    }

    fun getCharacteristic(): BluetoothGattCharacteristic {
        return characteristic
    }

    /**
     * Besides reset, this is the only way to clear writing after an accepted write; until false is
     * passed here, postRequest stays idle.
     */
    fun setWriting(writing: Boolean) {
        this.writing = writing
    }

    fun postRequest() {
        alogB("【postRequest】 start!")
        if (!canSend()) {
            alogB("【postRequest】不再往下发送，原因:canSend()" + canSend() + ",可能其他报文正在写入但系统还未回调回来")
            return
        }
        // Peeks rather than polls, so a package whose chunk write is rejected stays at the head
        // and the same chunk is tried by the next call.
        val temp = queue.peek()
        if (temp != null) {
            var sendPackage = temp
            synchronized(this) {
                var readByte = sendPackage.currentChunk()
                if (readByte == null) {
                    sendPackage = queue.peek() ?: run {
                        alogB("->postRequest 取下一包内容为空。直接返回")
                        return
                    }
                    readByte = sendPackage.currentChunk()
                }
                if (readByte != null) {
                    alogB("【postRequest】 start writeCharacteristic..")
                    // The stack's acceptance becomes the writing flag, so a rejected write leaves
                    // the writer free to try again.
                    writing = writeCharacteristic(readByte)
                    if (writing) {
                        // An accepted write consumes the chunk; once no chunk remains, finishCurrent(true)
                        // notifies and removes the head package from the queue.
                        sendPackage.removeChunk()
                        // Example: a package of 3 chunks needs three accepted calls; after the
                        // third removeChunk, currentChunk is null, so its callback gets
                        // notifySent(true).
                        if (sendPackage.currentChunk() == null) {
                            finishCurrent(true)
                        }
                    } else {
                        // The chunk stays queued and the callback gets state 7 with this
                        // characteristic's UUID; the package is not removed.
                        sendPackage.notifyError(7, java.lang.RuntimeException("BLE读写失败"), characteristic.uuid.toString())
                    }
                } else {
                    alogB("【postRequest】sendPackage read byte return null")
                }
            }
        } else {
            alogB("->postRequest sendPackage.isNull()")
        }
    }

    fun canSend() = !writing

    fun writeCharacteristic(bytes: ByteArray): Boolean {
        if (!canSend()) {
            alogI("1", "writeCharacteristic")
            return false
        }

        try {
            // When setValue returns false, no write is attempted, writing is left unchanged and
            // the method falls through to return false.
            if (characteristic.setValue(bytes)) {
                val writeNoRespSupport = supportsWriteNoResponse(characteristic)
                alogB("【BluetoothCharaHelp】writeCharacteristic:UUID:${characteristic.uuid}特征属性是否支持WRITE_NO_RESPONSE:$writeNoRespSupport")
                // Unacknowledged writes are used whenever the characteristic advertises them,
                // otherwise the acknowledged default type.
                characteristic.writeType =
                    if (writeNoRespSupport) WRITE_TYPE_NO_RESPONSE else WRITE_TYPE_DEFAULT
                // True here only means the Android stack accepted the request, not that the write
                // has completed.
                writing = gatt.writeCharacteristic(characteristic)
                alogB("【BluetoothCharaHelp】writeCharacteristic开始往蓝牙底层写入.. UUID:${characteristic.uuid},数据内容:${bytes.toHex()}, isWrite:${writing}")

                if (writing) {
                    alogB("【BluetoothCharaHelp】writeCharacteristic 写入返回成功!继续下一步处理..")
                    lastWriteTime = System.currentTimeMillis()
                } else {
                    alogB("【BluetoothCharaHelp】writeCharacteristic 写入返回失败!请检查是否写入失败或者被系统回调清除..")
                    alogI("4", "writeCharacteristic")
                }
                alogB("【BluetoothCharaHelp】writeCharacteristic 已完成所有操作! 是否能写入:${writing}..")
                return writing
            } else {
                alogI("2", "writeCharacteristic")
            }
        } catch (e: Throwable) {
            alogB("【BluetoothCharaHelp】writeCharacteristic 发生异常:$e,UUID:${characteristic.uuid},isWrite:${writing}")
            alog(e)
            // 异常时，重置写入标志
            writing = false
            alogI("3", "writeCharacteristic")
            return false
        }

        return false
    }

    /**
     * 结束当前操作
     */
    fun finishCurrent(isSuccess: Boolean) {
        // On an empty queue no callback fires; otherwise the head is notified first and removed
        // afterwards.
        if (queue.size <= 0) {
            return
        }
        queue.peek()?.notifySent(isSuccess)
        queue.poll()
    }

    /**
     * 判断characteristic特征属性是否支持WRITE_NO_RESPONSE
     */
    fun supportsWriteNoResponse(characteristic: BluetoothGattCharacteristic): Boolean {
        // Example: properties 0x0C include PROPERTY_WRITE_NO_RESPONSE (0x04), so 0x0C and 0x04 is
        // 0x04 and the result is true; 0x08 alone gives false.
        return characteristic.properties and PROPERTY_WRITE_NO_RESPONSE != 0
    }
}
