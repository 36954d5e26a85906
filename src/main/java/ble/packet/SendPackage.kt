/*
 * Holds one message as an ordered list of chunks plus a serial number and hands the chunks to a
 * writer one at a time: currentChunk peeks the next chunk, removeChunk consumes it, and a null
 * from currentChunk means all are sent.
 */
package ble.packet

import com.obdevex.aizo.commend.callback.OnBleRequrestCallback
import java.util.Queue
import java.util.concurrent.ConcurrentLinkedQueue

class SendPackage(bytes: List<ByteArray>, private val serialNumber: Int) {

    private val sendQueue: Queue<ByteArray> = ConcurrentLinkedQueue()
    /**
     * Keeps every chunk even after sendQueue is drained, so getChunks returns the whole message.
     */
    private val bytesList: MutableList<ByteArray> = mutableListOf()

    private var callback: OnBleRequrestCallback? = null

    init {
        this.bytesList.clear()
        this.bytesList.addAll(bytes)

        this.sendQueue.clear()
        this.sendQueue.addAll(this.bytesList)
    }

    /** 从队列移除当前分包 */
    fun removeChunk() {
        sendQueue.poll()
    }

    /** 获取当前可写片段（不移除） */
    fun currentChunk() = sendQueue.peek()

    fun getChunks(): List<ByteArray> = bytesList

    fun setCallback(callback: OnBleRequrestCallback?){
        this.callback = callback
    }

    fun notifySent(isSuccess: Boolean) {
        callback?.sendPackage(isSuccess)
    }

    fun notifyError(state: Int, error: Throwable?, uuid: String) {
        callback?.onError(state, error, uuid)
    }

    fun getSerialNumber(): Int {
        return serialNumber
    }
}
