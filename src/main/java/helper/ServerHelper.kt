/*
 * Three senders share send, which returns false when disconnected, when the reply is missing or
 * too short, or when its status byte is not 1.
 */
package helper

import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.help.BaseBeHelp

/**
 * 服务器相关信息下发: 指令 10 xx, 手表回复 20 xx, 第 3 字节为 1 表示成功
 */
class ServerHelper(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {

    /*已绑定用户数*/
    fun sendBoundUserNum(num: Int): Boolean {
        return send(0x11, byteArrayOf(num.toByte()))
    }

    /*紧急信息, UTF-8*/
    fun sendEmergency(info: String): Boolean {
        // The UTF-8 bytes follow the two command bytes with no length byte or padding.
        return send(0x13, info.toByteArray(Charsets.UTF_8))
    }

    /*网络连通状态, 1 连通 0 断开*/
    fun sendServerStatus(status: Boolean): Boolean {
        return send(0x15, byteArrayOf(if (status) 1 else 0))
    }

    private fun send(cmd: Int, data: ByteArray): Boolean {
        if (!aizoBtCommend.isConnect) return false
        // Waits for the reply prefixed 20 and the same command byte, so emergency info (0x13)
        // expects 20 13.
        val reply = aizoBtCommend.requestHex(byteArrayOf(0x10, cmd.toByte()) + data, byteArrayOf(0x20, cmd.toByte()))
        return reply != null && reply.size > 2 && reply[2] == 1.toByte()
    }
}
