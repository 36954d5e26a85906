/*
 * Sends a phone notification to the watch in one of two ways. Jieli watches go through
 * WatchManager whatever the connection flag says. Other watches get the getAncsBytes frame sized
 * to the write MTU, but only while connected; otherwise nothing is sent and nothing is reported.
 */
package helper

import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.ext.isJieli
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.WatchManager

/**
 * 消息推送: 杰理手表通过 WatchManager 推送, 其它手表发送 AizoComHelp.getAncsBytes 组好的报文
 */
class NotificationHelper(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {

    fun sendNotification(pkgName: String, title: String, content: String) {
        // A null watchAbout is not taken as Jieli and falls through to the connection check.
        if (aizoBtCommend.watchAbout?.isJieli() == true) {
            WatchManager.getInstance().pushMessageInfo(pkgName, title, content)
            return
        }
        if (!aizoBtCommend.isConnect) return
        aizoBtCommend.requestHex(AizoComHelp.getAncsBytes(pkgName, title, content, aizoBtCommend.getWriteMtu()))
    }
}
