/*
 * Reads the watch's step information in a single request and returns the parsed StepInfo. It gives
 * null when the link is down, and may also give null when stepInfo cannot parse the reply.
 */
package app.watch

import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.commend.AizoComHelp
import com.obdevex.aizo.ext.stepInfo
import com.obdevex.aizo.help.BaseBeHelp
import com.obdevex.aizo.sdk.bean.StepInfo

class StepInfoHelper(val btCommand: AizoBtCommend) : BaseBeHelp(btCommand) {

    /**
     * 读取计步信息
     *
     */
    fun readStepInfo(): StepInfo? {
        if (!btCommand.isConnect) return null
        val send = AizoComHelp.getStepInfo()
        val bytes = btCommand.requestHex(send, byteArrayOf('s'.toByte(), 's'.toByte()))
        return stepInfo(bytes)
    }

}
