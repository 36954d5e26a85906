/*
 * Runs a list of firmware upgrades one at a time through a lazily created OTA manager. startOta2
 * stores the caller's listener, attaches the forwarder as the manager's callback, fills the queue
 * and calls startNext. The forwarder passes errors and progress on to the stored listener. On each
 * success it drops the queue head and starts the next file. Once the queue is empty, startNext
 * reports allSuccess and releases the manager.
 */
package com.obdevex.aizo.help

import com.obdevex.aizo.ble.ext.alog
import com.obdevex.aizo.commend.AizoBtCommend
import com.obdevex.aizo.ext.isJieli
import com.obdevex.aizo.ota.AizoOtaManager
import com.obdevex.aizo.ota.IOtaManager
import com.obdevex.aizo.sdk.bean.OtaFileBean
import com.obdevex.aizo.sdk.listener.OtaListener
import java.util.concurrent.ConcurrentLinkedQueue

internal class OtaHelp(val aizoBtCommend: AizoBtCommend) : BaseBeHelp(aizoBtCommend) {


    /**当前正在ota列表*/
    private var otaFiles: List<OtaFileBean> = ArrayList()

    /**当前正在ota列表*/
    private val pendingFiles = ConcurrentLinkedQueue<OtaFileBean>()

    /**当前正在使用的监听器*/
    private var listener: OtaListener? = null

    /**
     * Reads the listener field at each callback, so a new listener set by startOta2 gets all later
     * events; an error does not move the queue forward.
     */
    class OtaListenerForwarder(private val help: OtaHelp) : OtaListener {
        /**正在进行升级异常*/
        override fun error(otaFileBean: OtaFileBean, errorCode: Int) {
            help.listener?.error(otaFileBean, errorCode)
        }

        /**ota升级进度回调*/
        override fun otaProgress(otaFileBean: OtaFileBean, progress: Float) {
            help.listener?.otaProgress(otaFileBean, progress)
        }

        /**某固件升级成功*/
        override fun success(otaFileBean: OtaFileBean) {
            help.listener?.success(otaFileBean)
            // The head is removed only here, because startNext only peeks, so a file stays queued
            // until the manager reports it upgraded.
            help.pendingFiles.poll()
            help.startNext()
        }

        /**整体完成由 startNext 通知*/
        override fun allSuccess() {}
    }

    private val otaManagerLazy = lazy { AizoOtaManager(aizoBtCommend) }
    private val aizoOtaManager get() = otaManagerLazy.value
    private val listenerLazy = lazy { OtaListenerForwarder(this) }

    private val aizoOtaListener get() = listenerLazy.value

    fun getOtaManager(): IOtaManager {
        val watchVendor = aizoBtCommend.watchAbout.isJieli()

        return aizoOtaManager
    }

    fun releaseManager() {
        runCatching {
            getOtaManager().setOtaCallBack(null)
            getOtaManager().release()
        }.exceptionOrNull()?.alog()
    }

    private fun startNext() {
        val peek = pendingFiles.peek()
        if (peek != null) {
            getOtaManager().startOta(peek)
        } else {
            listener?.allSuccess()
            getOtaManager().release()
        }
    }

    fun startOta2(otaFiles: List<OtaFileBean>, otaListener: OtaListener) {
        this.listener = otaListener
        this.otaFiles = otaFiles
        getOtaManager().setOtaCallBack(aizoOtaListener)
        // An empty list reports allSuccess at once and never starts the manager, though the
        // forwarder is still attached as its callback.
        if (otaFiles.isEmpty()) {
            otaListener.allSuccess()
        } else {
            // Clearing first drops files left over from an earlier run, such as one stopped by an
            // error, so a new list of three files runs in exactly that order.
            pendingFiles.clear()
            for (otaFile in otaFiles) {
                pendingFiles.add(otaFile)
            }
            startNext()
        }
    }


    override fun close2() {
        super.close2()
    }

}
