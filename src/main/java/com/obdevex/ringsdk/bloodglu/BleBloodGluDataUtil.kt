/*
 * Decodes blood-glucose packets into the shared ppg sample list and answers the device over
 * BtHelper. Samples build up across parseData calls until reset clears them. sendEndAck confirms
 * an end packet and then runs onFinished on the main thread. Each parsed packet replaces gluModel,
 * whose offset is added to every sample.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.aizo.ext.split
import com.obdevex.aizo.ext.toHex
import com.obdevex.aizo.ext.toIntBig
import com.obdevex.aizo.ext.toIntSmall
import com.obdevex.aizo.util.AizoComUtil
import com.obdevex.aizo.util.ByteUtil
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.bean.The3rdAuthInfo
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.runMainThread
import com.obdevex.ringsdk.ext.toByteArray
import com.obdevex.ringsdk.util.The3rdAuthUtil

object BleBloodGluDataUtil {
    var onFinished: (() -> Unit)? = null
    var gluModel: The3rdAuthInfo = The3rdAuthUtil.getGluDataModel(1)
    var ppg: MutableList<Int> = mutableListOf()

    fun parseData(byteArray: ByteArray) {
        val list = byteArray.split()
        // At least nine pieces are needed. Index 7 is never read, and index 8 holds the sample
        // bytes.
        if (list.size >= 9) {
            val time = AizoComUtil.getTimeLong(list[1])
            val age = list[2].toIntBig()
            val weight = list[3].toIntBig()
            val height = list[4].toIntBig()
            val granularity = list[5].toIntBig()
            val modelIndex = list[6].toIntBig()
            gluModel =
                The3rdAuthUtil.getGluDataModel(if (modelIndex in 1..LocalSave.gluAuthInfo.size) modelIndex else 1)

            val dataBytes = list[8]
            // This guards the division below against zero and skips negative widths; such a packet
            // is only logged.
            if (granularity <= 0) {
                logBx("${byteArray.toHex()}")
                return
            }
            // Each chunk of granularity bytes becomes one sample. For example, 10 bytes at
            // granularity 3 give 3 samples, and the last byte is dropped.
            for (i in 0 until dataBytes.size / granularity) {
                val bytes = ByteArray(granularity)
                System.arraycopy(dataBytes, i * granularity, bytes, 0, granularity)
                ppg.add(bytes.toIntSmall() + gluModel.dataOffset)
            }

        } else {
            logBx("${byteArray.toHex()}")
        }
    }

    fun reset() {
        ppg.clear()
    }

    fun sendEndAck(byteArray: ByteArray) {
        val list = byteArray.split()
        // Only a two-piece packet is acknowledged, by echoing piece 1 followed by 0x01.
        if (list.size == 2) {
            AizoComUtil.getTimeLong(list[1])
            BtHelper.requestHex(ByteUtil.concatAll(byteArrayOf(), list[1], byteArrayOf(0x01)), "")
            runMainThread { onFinished?.invoke() }
        } else logBx("血糖end  ack error")
    }

    private fun sendAck(currentPktNum: Int) {
        BtHelper.requestHex(
            ByteUtil.concatAll(
                byteArrayOf(),
                AizoComUtil.getTimeByte(System.currentTimeMillis()),
                currentPktNum.toByteArray()
            ),
            ""
        )
    }

}
