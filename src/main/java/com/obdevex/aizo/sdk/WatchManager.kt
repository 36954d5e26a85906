package com.obdevex.aizo.sdk

import android.content.Context
import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.help.WatchHelp
import com.obdevex.aizo.sdk.bean.ContactInfo
import com.obdevex.aizo.sdk.callback.CurrentWatchIdListener
import com.obdevex.aizo.watch.JlBtConnecter
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import kotlinx.coroutines.Job

/**
 * 表盘管理类，连接和业务流
 *
 */
class WatchManager private constructor() {

    companion object {
        private var instance: WatchManager? = null

        @Synchronized
        fun getInstance(): WatchManager {
            if (instance == null) {
                instance = WatchManager()
            }
            return instance!!;
        }
    }

    /**
     * Creating the manager also creates WatchHelp, so its setup runs before any delegating call.
     */
    init {
        //初始化 WatchHelp
        WatchHelp.getInstance()
    }

    /**
     * 添加连接回调
     *
     * @param callback 连接回调
     */
    fun addCallback(callback: ConnectCallback) {
        // WatchHelp keeps the callback until removeCallback is called with the same instance.
        WatchHelp.getInstance().addConnectCallback(callback)
    }

    /**
     * 添加当前使用表盘回调
     *
     * @param callback 当前使用表盘回调
     */
    fun addDialIdCallback(callback: CurrentWatchIdListener) {
        WatchHelp.getInstance().addWatchIdListener(callback)
    }

    /**
     * 删除表盘文件
     *
     * @param dialId 表盘 ID
     * @param isBg 是否是自定义表盘
     * @param listener 删除回调监听
     */
    fun deleteWatchFile(
        dialId: String?,
        isBg: Boolean = false,
        listener: OnFatFileProgressListener?
    ) {
        // isBg comes before listener and has a default, so callers that skip it must pass listener
        // by name.
        WatchHelp.getInstance().removeWatchFile(dialId, isBg, listener)
    }

    /**
     * 断开连接
     *
     */
    fun disConnect() {
        // Disconnect and reconnect go straight to JlBtConnecter, not through WatchHelp.
        JlBtConnecter.disconnect()
    }

    /**
     * 获取手表当前使用的表盘信息
     *
     * @param callback 返回结果回调
     */
    fun getCurrentWatchInfo(callback: OnWatchOpCallback<String>) {
        WatchHelp.getInstance().fetchCurrentWatchInfo(callback)
    }

    /**
     * 获取手表当前使用的自定义表盘信息
     *
     * @param dialId 主表盘 ID
     * @param callback 返回结果回调
     */
    fun getCustomWatchBgInfo(dialId: String?, callback: OnWatchOpCallback<String>?) {
        WatchHelp.getInstance().getCustomWatchBgInfo(dialId, callback)
    }

    /**
     * 判断蓝牙是否连接
     *
     * @return true 连接，false 未连接
     */
    fun isConnect(): Boolean {
        // The connection state is whatever WatchHelp.aLifeScope() reports.
        return WatchHelp.getInstance().isConnectedWithSdk()
    }

    /**
     * 获取手表上 FATFS 文件列表
     *
     * @param callback 文件列表回调
     */
    fun listWatchList(callback: OnWatchOpCallback<List<String>>) {
        WatchHelp.getInstance().fetchWatchList(callback)
    }

    /**
     * 推送消息到表盘
     *
     * @param pkgName 包名
     * @param title  标题
     * @param content 消息内容
     */
    fun pushMessageInfo(pkgName: String, title: String, content: String) {
        WatchHelp.getInstance().pushNotification(pkgName, title, content)
    }

    /**
     * 重连蓝牙设备
     *
     */
    fun reConnect() {
        JlBtConnecter.reConnect()
    }

    /**
     * 删除连接回调
     *
     * @param callback 连接回调
     */
    fun removeCallback(callback: ConnectCallback) {
        WatchHelp.getInstance().removeConnectCallback(callback)
    }

    /**
     * 删除当前使用表盘回调
     *
     * @param callback 当前使用表盘回调
     */
    fun removeDialIdCallback(callback: CurrentWatchIdListener) {
        WatchHelp.getInstance().removeWatchIdListener(callback)
    }

    /**
     * 发送通讯录
     *
     * @param context 上下文
     * @param contactList 通讯录列表
     * @return true 发送成功，false 发送失败
     */
    suspend fun sendContact(context: Context?, contactList: List<ContactInfo>?): Boolean {
        // Contacts are converted to the device format before sending. The result of updateContacts
        // is returned unchanged.
        val deviceContacts = WatchHelp.getInstance().toDeviceContacts(contactList)
        return WatchHelp.getInstance().updateContacts(context, deviceContacts)
    }

    /**
     * 发送自定义表盘到手表
     *
     * @param localPath 本地表盘路径
     * @param callback 发送自定义表盘回调
     * @return 返回协程，可以通过 Job 取消任务
     */
    fun sendWatchToDevice(localPath: String?, callback: OnFatFileProgressListener): Job? {
        // Cancelling the returned Job cancels the transfer.
        return WatchHelp.getInstance().sendWatchToDevice(localPath, callback)
    }

    /**
     * 设置手表当前自定义表盘
     *
     * @param localBgPath 自定义表盘本地路径
     * @param listener 设置结果回调
     * @return 返回协程，可以通过 Job 取消任务
     */
    fun setCurrentWatchBg(localBgPath: String?, listener: OnFatFileProgressListener): Job? {
        // Passing true makes the background the current dial. setCurrentWatchPreview makes the
        // same call with false, and that flag is the only difference.
        return WatchHelp.getInstance().setCurrentWatchBg(localBgPath, true, listener)
    }

    /**
     * 设置手表当前使用的表盘
     *
     * @param dialId 表盘ID
     * @param callback 设置当前内建表盘回调
     */
    fun setCurrentWatchInfo(dialId: String?, callback: OnWatchOpCallback<Boolean>) {
        WatchHelp.getInstance().applyCurrentWatchInfo(dialId, callback)
    }

    /**
     * 预览当前自定义表盘
     *
     * @param localBgPath 自定义本地表盘路径
     * @param listener 预览表盘回调
     * @return 返回协程，可以通过 Job 取消任务
     */
    fun setCurrentWatchPreview(localBgPath: String?, listener: OnFatFileProgressListener): Job? {
        // Passing false only previews the background and does not set it as current.
        return WatchHelp.getInstance().setCurrentWatchBg(localBgPath, false, listener)
    }


}
