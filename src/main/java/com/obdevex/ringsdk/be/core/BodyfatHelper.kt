/*
 * Runs a body-fat measurement on a ring over Bluetooth and reports outcomes through callbacks.
 * start stores the profile and callback, then in a coroutine sends the profile frame and, only if
 * that succeeds, the start command. stop sends a read-result command. Results are delivered
 * through ServiceSdkCommandV2.runMain, and the stored fields are overwritten by each start call.
 */
package com.obdevex.ringsdk.be.core

import com.obdevex.aizo.ble.ext.tryAwait
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.ServiceSdkCommandV2
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.callback.BodyFatCallback
import com.obdevex.ringsdk.ext.logBx
import kotlinx.coroutines.delay
import telviBex.CommandCodes

object BodyfatHelper {


    var gender: Int? = null
        private set
    var age: Int? = null
        private set
    var height: Int? = null
        private set
    var weight: Float? = null
        private set
    /**
     * The start coroutine reads this at report time rather than capturing it, so a second start
     * before the first finishes sends the first run's result to the newer callback.
     */
    var callback: BodyFatCallback? = null
        private set
    val scope by lazy { ALifeScope(true) }

    /**
     * 开始测量
     */
    fun start(gender: Int, age: Int, height: Int, weight: Float, callback: BodyFatCallback) {
        this.gender = gender
        this.age = age
        this.height = height
        this.weight = weight
        this.callback = callback
        scope.launch {
            //1. 首先发送当前用户配置,
            if (!syncUser2Ring(gender, age, height, weight)) {
                ServiceSdkCommandV2.runMain { this@BodyfatHelper.callback?.onStartResult(false) }
                return@launch
            }
            val bs = startMeasure()
            if (bs != null) {
                // A reply whose byte 3 is 0x01 counts as a successful start; any other value or no
                // reply reports false.
                if (bs[3] == 0x01.toByte()) {
                    ServiceSdkCommandV2.runMain { this@BodyfatHelper.callback?.onStartResult(true) }
                } else {
                    ServiceSdkCommandV2.runMain { this@BodyfatHelper.callback?.onStartResult(false) }
                }
            } else {
                ServiceSdkCommandV2.runMain { this@BodyfatHelper.callback?.onStartResult(false) }
            }
        }
    }


    /**
     * 开始测量
     */
    private suspend fun startMeasure(): ByteArray? {
        return Ktx.runIo {
            BtHelper.requestHex(
                CommandCodes.startMeasure(0x07), byteArrayOf(0x71, 0x51), ""
            )
        }.await()
    }

    fun stop(callback: BCallback) {
        scope.launch {
            val bs = Ktx.runIo {
                BtHelper.requestHex(
                    CommandCodes.readResult(0x07), byteArrayOf(0x71, 0x51)
                )
            }.await()
            ServiceSdkCommandV2.runMain {
                // Reports success whenever any reply arrives, without checking its content.
                callback.result(bs != null)
            }
        }
    }


    /**
     * 同步用户信息给手环设备
     */
    internal suspend fun syncUser2Ring(
        gender: Int,
        age: Int,
        height: Int,
        weight: Float
    ): Boolean {
        logBx(this, "发送当前个人信息给蓝牙设备：height=${height}, weight=${weight.toInt()}, gender=${gender}, age=$age, skin=1")
        return Ktx.runIo {
            BtHelper.requestHex(
                byteArrayOf(
                    0x80.toByte(),
                    0x83.toByte(),
                    height.toByte(),
                    weight.toInt().toByte(),
                    gender.toByte(),
                    age.toByte(),
                    0x01.toByte()
                )
            )
            delay(100)
            // The result is true once the request and the 100 ms pause finish, and a null from
            // tryAwait becomes false.
            true
        }.tryAwait() ?: false
    }

}
