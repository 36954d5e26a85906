package com.obdevex.ringsdk.be

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.Ktx

/**
 * 在IO线程发送命令，等待首两个字节为 replyKey 的回复；超时或未连接时返回 null
 */
internal suspend fun requestReply(cmd: ByteArray, replyKey: Int): ByteArray? = Ktx.runIo {
    BtHelper.requestHex(cmd, byteArrayOf((replyKey shr 8).toByte(), replyKey.toByte()))
}.tryAwait()

/**
 * 回复的第3个字节为1表示成功：返回 1 成功，2 失败或没有回复
 */
internal fun ByteArray?.replyStatus(): Int = if (this != null && size >= 3 && this[2].toInt() == 1) 1 else 2

/**
 * 回复第3个字节的值（无符号），回复缺失或过短时为 null
 */
internal fun ByteArray?.replyValue(): Int? = if (this != null && size >= 3) this[2].toInt() and 0xFF else null
