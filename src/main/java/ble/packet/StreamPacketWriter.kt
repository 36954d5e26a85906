/*
 * Writes queued packages to an OutputStream one chunk per step, draining the whole queue within
 * one processQueue call. Each step writes the head's current chunk through writePacket, clears
 * writing and recurses. A finished package is reported as successful and removed on the following
 * step, and a failed step reports failure and removes the package.
 */
package ble.packet

import com.obdevex.aizo.ble.ext.alog
import java.io.OutputStream
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 描述:输出流写入队列管理
 */
class StreamPacketWriter(private val stream: OutputStream) {

    private val queue = ConcurrentLinkedQueue<SendPackage>()
    private var writing = false
    private var lastWriteTime: Long = -1

    fun reset(){
        queue.clear()
        writing = false
    }

    @Synchronized
    fun enqueue(sendPackage: SendPackage) {
        queue.offer(sendPackage)
    }

    fun processQueue(){
        if (canWrite()) {
            queue.peek()?.let { pkg ->
                val success = try {
                    writePacket(pkg)
                } catch (e: Throwable) {
                    alog(e)
                    false
                }
                writing = false
                // A failed chunk therefore triggers both notifyError in writePacket and
                // notifySent(false) here, and the rest of that package is dropped.
                if (!success) finishCurrent(false)
                // 写完继续处理队列剩余内容
                processQueue()
            }
        }
    }

    fun canWrite(): Boolean = !writing

    fun writeBytes(bytes: ByteArray): Boolean {
        if (!canWrite()) return false
        return try {
            writing = true
            stream.write(bytes)
            true
        } catch (e: Throwable) {
            alog(e)
            writing = false
            false
        }
    }

    fun finishCurrent(success: Boolean) {
        if (queue.size <= 0) return
        queue.peek()?.notifySent(success)
        queue.poll()
    }

    @Synchronized
    fun writePacket(sendPkg: SendPackage): Boolean {
        var pkg: SendPackage? = sendPkg
        var bytes = pkg?.currentChunk()
        // Example: after both chunks of a 2-chunk package are written, the third step lands here,
        // reports true and moves to the next head; with none left, it returns false.
        if (bytes == null) {
            finishCurrent(true)
            pkg = queue.peek()
            bytes = pkg?.currentChunk()
        }
        return bytes?.let {
            val ok = writeBytes(it)
            if (ok) pkg?.removeChunk() else pkg?.notifyError(
                7, RuntimeException("BLE读写失败"), ""
            )
            ok
        } ?: false
    }
}
