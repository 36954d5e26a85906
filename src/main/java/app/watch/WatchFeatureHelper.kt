/*
 * Turns watch features into byte commands sent over btCommend. Each method first checks
 * btCommend.isConnect, and most also check a watchConfig flag. It then sends a command through
 * requestHex and reads one status byte from the reply. Setters, reset and unbind count a 1 at
 * index 2 as success. Contact sync needs a 1 at index 3 of every reply. When isJieli() is true,
 * contacts go through WatchManager instead. The query methods return 1 whenever they get no usable
 * answer.
 */
package app.watch

import android.content.Context
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.ext.isJieli
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.WatchManager
import com.obdevex.aizo.sdk.bean.ContactInfo

class WatchFeatureHelper(@JvmField val btCommend: AizoBtCommend): BaseBeHelp(btCommend) {

    /*设置时间制 binary 为 1 或 2*/
    fun setTimeMode(binary: Int): Boolean {
        // Any value other than 1 or 2 returns false and sends nothing; for example, setTimeMode(3)
        // sends no command.
        if (btCommend.isConnect && btCommend.watchConfig.timeSet && (binary == 1 || binary == 2)) {
            val listen = btCommend.requestHex(byteArrayOf(0x22.toByte(), 0x05.toByte(), binary.toByte()), byteArrayOf())
            // A reply such as [a, b, 1] gives true. A null reply, or one of two bytes or fewer,
            // gives false, so listen[2] is only read when it exists.
            return listen != null && listen.size > 2 && listen[2] == 1.toByte()
        }
        return false
    }

    /*同步联系人到手表*/
    suspend fun syncContacts(context: Context, contactList: List<ContactInfo>): Boolean {
        // On a null watchAbout the safe call yields null, which is not true, so that device takes
        // the byte-command path below.
        if (btCommend.watchAbout?.isJieli() == true) {
            /*杰理手表通过 WatchManager 发送*/
            if (!btCommend.isConnect || !btCommend.watchConfig.contact) return false
            return WatchManager.getInstance().sendContact(context, contactList)
        }
        if (btCommend.isConnect && btCommend.watchConfig.contact) {
            // Without switchConfig, the limit is 10 entries. take keeps the list order and returns
            // the whole list when it is shorter than the limit.
            val contactCount = btCommend.switchConfig?.contactCount ?: 10
            val contactList = contactList.take(contactCount)
            // Commands go out one at a time, in order. The first reply that is null, has three
            // bytes or fewer, or has anything but 1 at index 3 returns false, and later commands
            // are not sent. If no commands are produced, the loop ends at once and the result is
            // true.
            for (cmd in AizoComHelp.getContactByteArrayList(contactList)) {
                val status = btCommend.requestHex(cmd, byteArrayOf())
                if (status != null && status.size > 3 && status[3] == 1.toByte()) {
                    continue
                } else {
                    return false
                }
            }
            return true
        }
        return false
    }

    /*查找手表*/
    fun findWatch() {
        if (btCommend.isConnect && btCommend.watchConfig.findWatch) {
            btCommend.requestHex(byteArrayOf())
        }
    }

    /*查找手表*/
    fun locateWatch() {
        if (btCommend.isConnect && btCommend.watchConfig.findWatch) {
            btCommend.requestHex(byteArrayOf())
        }
    }

    /*停止查找手表*/
    fun stopLocateWatch() {
        if (btCommend.isConnect && btCommend.watchConfig.findWatch) {
            btCommend.requestHex(byteArrayOf(0x10.toByte(), 0x0E.toByte()))
        }
    }

    /*恢复出厂设置，手表回复 20 0B，第 3 字节为 1 表示成功*/
    fun resetDevice(): Boolean {
        // Only the connection is checked here; no watchConfig flag gates reset or unbind.
        if (!btCommend.isConnect) return false
        // Unlike the setters, this passes 20 0B as the second argument, the reply header named in
        // the comment above.
        val listen = btCommend.requestHex(byteArrayOf(0x10.toByte(), 0x0B.toByte()), byteArrayOf(0x20.toByte(), 0x0B.toByte()))
        return listen != null && listen.size > 2 && listen[2] == 1.toByte()
    }

    /*解除绑定，手表回复 20 0C，第 3 字节为 1 表示成功*/
    fun unbindDevice(): Boolean {
        if (!btCommend.isConnect) return false
        val listen = btCommend.requestHex(byteArrayOf(0x10.toByte(), 0x0C.toByte()), byteArrayOf(0x20.toByte(), 0x0C.toByte()))
        return listen != null && listen.size > 2 && listen[2] == 1.toByte()
    }

    /*切换温度单位 type 为 1 或 2*/
    fun setTempMode(type: Int): Boolean {
        if (btCommend.isConnect && btCommend.watchConfig.tempSet && (type == 1 || type == 2)) {
            val listen = btCommend.requestHex(byteArrayOf(0x22.toByte(), 0x03.toByte(), type.toByte()), byteArrayOf())
            return listen != null && listen.size > 2 && listen[2] == 1.toByte()
        }
        return false
    }

    fun isFeatureOneSupported(): Boolean {
        return checkFeature(1)
    }

    fun isFeatureTwoSupported(): Boolean {
        return checkFeature(2)
    }

    /*发送 0x10 0x09 指令，有回复即返回 true*/
    fun checkFeature(type: Int): Boolean {
        if (!btCommend.isConnect) return false
        // Only whether a reply arrives matters. Its bytes are not checked, so any non-null reply
        // yields true.
        return btCommend.requestHex(byteArrayOf(0x10.toByte(), 0x09.toByte(), type.toByte()), byteArrayOf()) != null
    }

    /*获取温度单位状态，默认返回 1*/
    fun getTempStatus(): Int {
        if (btCommend.isConnect && btCommend.watchConfig.tempSet) {
            val status = btCommend.requestHex(byteArrayOf(), byteArrayOf())
            // status[2] is a signed byte, so toInt turns 0x80 into -128 rather than 128.
            return if (status != null && status.size > 2) {
                status[2].toInt()
            } else {
                1
            }
        }
        // The same 1 comes back when not connected or when tempSet is false, just as for a short
        // or null reply.
        return 1
    }

    /*获取时间制，默认返回 1*/
    fun getTimeStatus(): Int {
        // Same shape as getTempStatus, but gated on timeSet.
        if (btCommend.isConnect && btCommend.watchConfig.timeSet) {
            val status = btCommend.requestHex(byteArrayOf(), byteArrayOf())
            return if (status != null && status.size > 2) {
                status[2].toInt()
            } else {
                1
            }
        }
        return 1
    }
}
