/*
 * WatchHelp is a single shared object that plugs the WatchOpImpl watch-operation base class into
 * the JlBtConnecter link: outgoing bytes and the connected device come from there, and DialUtil
 * turns dial ids into watch paths and back. A watch callback registered at construction tracks SDK
 * initialisation and dial switches and passes them on to connectCallbacks and watchIdListeners.
 * Callback-style calls (list, current dial, create, delete, apply, background) are wrapped as
 * suspend functions that resume once. sendWatchToDevice and setCurrentWatchBg chain these inside
 * aLifeScope jobs, and each cancels the previous job of its own kind. Failures are thrown as
 * DialThrowable through throwDialError and handed to the onCatch reporters; obtain the object
 * through getInstance.
 */
package com.obdevex.aizo.help

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothProfile
import android.content.Context
import com.obdevex.aizo.base.AizoConfig
import com.obdevex.aizo.ble.callback.ConnectCallback
import com.obdevex.aizo.ble.ext.alogB
import com.obdevex.aizo.ble.ext.alogI
import com.obdevex.aizo.ble.util.ALifeScope
import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.aizo.ext.subStringByByte
import com.obdevex.aizo.sdk.bean.ContactInfo
import com.obdevex.aizo.sdk.callback.CurrentWatchIdListener
import com.obdevex.aizo.util.DialUtil
import com.obdevex.aizo.watch.JlBtConnecter
import com.obdevex.aizo.watch.NotificationHelper
import com.jieli.bmp_convert.BmpConvert
import com.jieli.bmp_convert.OnConvertListener
import com.jieli.jl_fatfs.interfaces.OnFatFileProgressListener
import com.jieli.jl_fatfs.model.FatFile
import com.jieli.jl_fatfs.utils.FatUtil
import com.jieli.jl_rcsp.impl.WatchOpImpl
import com.jieli.jl_rcsp.interfaces.watch.OnWatchCallback
import com.jieli.jl_rcsp.interfaces.watch.OnWatchOpCallback
import com.jieli.jl_rcsp.model.NotificationMsg
import com.jieli.jl_rcsp.model.base.BaseError
import com.jieli.jl_rcsp.task.contacts.DeviceContacts
import com.jieli.jl_rcsp.task.contacts.UpdateContactsTask
import java.io.File
import kotlinx.coroutines.Job
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.suspendCancellableCoroutine

class WatchHelp : WatchOpImpl {
    /**
     * 获取当前连接的手表
     */
    override fun getConnectedDevice(): BluetoothDevice? {
        return JlBtConnecter.connectDevice
    }

    override fun getCustomWatchBgInfo(id: String?, callback: OnWatchOpCallback<String>?) {
        // The base class is given the resolved path, not the id. An id that resolves to nothing
        // fails with code 4 and never reaches the device.
        val path = DialUtil.dialId2Path(id)
        if (path.isNullOrEmpty()) callback?.onFailed(BaseError(4, "Could not find the file"))
        else super.getCustomWatchBgInfo(path, callback)
    }

    override fun enableCustomWatchBg(filePath: String?, callback: OnWatchOpCallback<FatFile>) {
        // A null path becomes "/null", so the base class always gets a string. enableCurrentWatch
        // may pass a null result from FatUtil.getFatFilePath.
        super.enableCustomWatchBg(filePath ?: "/null", callback)
    }

    /**
     * 发送数据
     */
    override fun sendDataToDevice(device: BluetoothDevice?, data: ByteArray?): Boolean {
        // The device argument is ignored; the bytes go to whatever device JlBtConnecter currently
        // holds, and its Boolean is returned.
        return JlBtConnecter.sendDataToDevice(data)
    }

    /**
     * Holds the latest background job so the next setCurrentWatchBg call can cancel it; sendJob
     * does the same for sendWatchToDevice.
     */
    private var bgJob: Job? = null
    private var sendJob: Job? = null
    /**
     * Each entry is notified, in list order, when onWatchSystemInit reports code 0.
     */
    internal val connectCallbacks: MutableList<ConnectCallback> = mutableListOf()
    /**
     * Each entry receives the new dial id whenever the watch reports a dial switch.
     */
    private val watchIdListeners: MutableList<CurrentWatchIdListener> = mutableListOf()

    /**
     * Private, so instances come only from getInstance, which passes 1 as the callback looper.
     */
    private constructor(callbackLooper: Int) : super(callbackLooper) {
        registerOnWatchCallback(object : OnWatchCallback() {
            override fun onCurrentWatchInfo(device: BluetoothDevice?, watchInfo: String?) {
                super.onCurrentWatchInfo(device, watchInfo)
                // The raw path or name is reduced to a dial id. If no id can be derived, no
                // listener is told.
                val id = DialUtil.pathorName2DialId(watchInfo)
                id?.let {
                    alogI(id,"切换表盘ID")
                    for (i in watchIdListeners.indices) {
                        watchIdListeners[i].watchId(id)
                    }
                }
            }

            override fun onWatchSystemInit(code: Int) {
                super.onWatchSystemInit(code)
                alogB(code,"onWatchSystemInit.code")
                // Only code 0 counts as initialised. Any other code clears the flag and drops the
                // Bluetooth link instead of notifying callbacks.
                setSdkInitialized(code == 0)
                when (isSdkInitialized()) {
                    true -> {
                        alogB("JSDK初始化成功")
                        for (i in connectCallbacks.indices) {
                            connectCallbacks[i].connect()
                        }
                    }
                    false -> {
                        JlBtConnecter.disconnect()
                    }
                }
            }
        })
        // Reading the lazy connectCallback here creates the forwarder and registers it, so
        // JlBtConnecter's connection events reach this object from construction on.
        JlBtConnecter.addCallback(connectCallback)
        // For example "<sdFilePath>/jldial"; converted background images are written here by
        // setCurrentWatchBg.
        dialDir =
            AizoConfig.sdFilePath + File.separator + "jldial"
    }

    val connectCallback by lazy {
        ConnectCallbackForwarder(this)
    }

    /**
     * Set only through setSdkInitialized (from onWatchSystemInit) and cleared by release.
     */
    private var sdkInitialized: Boolean = false

    fun isSdkInitialized(): Boolean {
        return sdkInitialized
    }

    fun isConnectedWithSdk(): Boolean {
        // Both the Bluetooth link and SDK init must hold; sendWatchToDevice and pushNotification
        // refuse to work otherwise.
        return JlBtConnecter.isConnect() && sdkInitialized
    }

    fun getConnectDevice(): BluetoothDevice? = JlBtConnecter.connectDevice

    fun addConnectCallback(callback: ConnectCallback) {
        // The contains check keeps a callback from being registered twice and so notified twice
        // per init.
        if (!connectCallbacks.contains(callback)) {
            connectCallbacks.add(callback)
        }
    }

    fun removeConnectCallback(callback: ConnectCallback) {
        // Removing an unregistered callback does nothing.
        if (connectCallbacks.contains(callback)) {
            connectCallbacks.remove(callback)
        }
    }

    fun addWatchIdListener(callback: CurrentWatchIdListener) {
        if (!watchIdListeners.contains(callback)) {
            watchIdListeners.add(callback)
        }
    }

    fun removeWatchIdListener(callback: CurrentWatchIdListener) {
        if (watchIdListeners.contains(callback)) {
            watchIdListeners.remove(callback)
        }
    }

    fun setSdkInitialized(initialized: Boolean) {
        this.sdkInitialized = initialized
    }

    /**
     * Created on first use; both job launchers run in this scope.
     */
    val aLifeScope: ALifeScope by lazy {
        ALifeScope()
    }
    internal val dialDir: String

    companion object {
        private var instance: WatchHelp? = null

        /**
         * Synchronized so concurrent first calls construct only one instance.
         */
        @Synchronized
        fun getInstance(): WatchHelp {
            if (null == instance) {
                instance = WatchHelp(1).apply {
                    // A new instance first reports the current device as disconnected, so the base
                    // class starts from a known disconnected state.
                    notifyBtDeviceConnection(
                        JlBtConnecter.connectDevice,
                        BluetoothProfile.STATE_DISCONNECTED
                    )
                }
            }
            return instance as WatchHelp
        }
    }

    /**
     * Clearing the singleton and the flag means the next getInstance builds a fresh object and
     * reports disconnection again.
     */
    override fun release() {
        super.release()
        instance = null
        sdkInitialized = false
    }

    /**
     * 通知连接设备状态
     */
    fun notifyConnection(status: Int) {
        // Pairs the caller's status with JlBtConnecter's current device, which may be null.
        notifyBtDeviceConnection(JlBtConnecter.connectDevice, status)
    }

    /**
     *发表盘到设备上,路径下文件全路径
     */
    fun sendWatchToDevice(path: String?, callback: OnFatFileProgressListener): Job? {
        // A new send supersedes any unfinished one.
        sendJob?.cancel()
        sendJob = aLifeScope.launch(
            block = {
                if (!isConnectedWithSdk()) {
                    // Code 21 is raised inside the job, so it reaches the onCatch reporter rather
                    // than the caller.
                    throwDialError(21, "RES_REMOTE_NOT_CONNECT", null)
                }
                if (path.isNullOrEmpty()) {
                    // The listener receives onStop(4) before the error is thrown and reported.
                    callback.onStop(4)
                    throwDialError(4, "RES_NO_FILE", null)
                }
                callback.onStart(path)
                val sendDialId = DialUtil.pathorName2DialId(File(path!!).name)
                val widthList = Ktx.runIo { awaitWatchListInstance() }.await()
                val cur = Ktx.runIo { awaitCurrentWatchInfoInstance() }.await()
                val exist = widthList.any { it.equals(sendDialId, ignoreCase = true) }
                val isCurrent = cur.equals(sendDialId, ignoreCase = true)
                var existSize = 0
                JlBtConnecter.commend?.switchConfig?.apply {
                    // existSize stays 0 when commend or switchConfig is null, and that leads to
                    // the code 3 error below.
                    existSize = this.maxDialNum
                }
                if (widthList.isEmpty() || existSize == 0)
                    throwDialError(3, "Can't read watch file", null)
                if (sendDialId.isNullOrEmpty())
                    throwDialError(4, "RES_NO_FILE", null)
                //存在表盘，并且不是当前表盘
                if (exist && !isCurrent) {
                    // Example: list [a, b, c], current a, sending b. b exists and is not current,
                    // so it is only applied; nothing is uploaded.
                    setCurrent(sendDialId!!, callback)
                    return@launch
                }
                //选中并返回
                if (isCurrent) {
                    // Sending the dial already shown ends at once with success.
                    callback.onStop(0)
                    return@launch
                }
                //数量没达到最大限制值且表盘列表不存在
                if (widthList.size < existSize) {
                    // Example: list [a, b] with maxDialNum 3 and sending d. There is room, so d is
                    // uploaded and then applied.
                    sendAndSetWatch(path, sendDialId!!, callback)
                    return@launch
                }
                //超过最大限制值
                widthList.last().let {
                    val isSync = Ktx.runIo {
                        awaitDeleteWatchFileInstance(
                            it
                        )
                    }
                    //替换最后一个表盘
                    val isDeleted = isSync.await()
                    if (isDeleted) {
                        sendAndSetWatch(path, sendDialId!!, callback)
                    } else {
                        // A failed delete is reported with code 4 and nothing is uploaded.
                        throwDialError(4, "RES_NO_FILE", null)
                    }
                }
            },
            onCatch = {
                OpCallBackOnException(callback).reportError(it)
            }
        )
        // Returned as well as stored, so the caller may cancel it directly.
        return sendJob
    }

    /**
     * @param path 表盘全路径
     */
    private suspend fun sendAndSetWatch(
        path: String?,
        dialId: String,
        l: OnFatFileProgressListener
    ) {
        // Upload start and progress go straight to the caller's listener. noNeedCheck is false
        // here.
        val isSync = Ktx.runIo {
            awaitCreateWatchFileInstance(path, false, l)
        }
        //上传表盘
        val sendSuccess = isSync.await()
        if (sendSuccess) {
            setCurrent(dialId, l)
        } else {
            // The upload's own failure code has already reached the listener; this adds code 3
            // through the job's error path.
            throwDialError(3, "RES_NOT_READY", null)
        }
    }

    /**
     * Final step of both the switch and upload paths. onStop(0) is sent only after the watch
     * accepts the dial.
     */
    private suspend fun setCurrent(dialId: String, l: OnFatFileProgressListener) {
        val isSync = Ktx.runIo {
            awaitSetCurrentWatchInfo(dialId)
        }
        val isSetSuccess = isSync.await()
        if (isSetSuccess) {
            l.onStop(0)
        } else {
            throwDialError(3, "RES_NOT_READY", null)
        }
    }

    /**
     * 设置表盘背景
     */
    fun setCurrentWatchBg(localBgPath: String?, isBg: Boolean, lis: OnFatFileProgressListener): Job? {
        // onStart is called at once, before the job runs, even when the path is empty.
        bgJob?.cancel()
        lis.onStart(localBgPath)
        bgJob = aLifeScope.launch(
            block = {
                if (localBgPath.isNullOrEmpty()) {
                    lis.onStop(4)
                    throwDialError(4, "RES_NO_FILE", null)
                } else {
                    val dir = File(dialDir)
                    // Ensures the output directory for converted images exists before conversion
                    // writes to it.
                    if (!dir.exists()) dir.mkdirs()
                    //Bmp格式转换
                    val localPath = if (isBg) {
                        // Example: "/x/photo.png" with isBg true is converted to dialDir +
                        // "/photo.png"; with isBg false the path is sent unchanged.
                        doCompressImg(localBgPath, dialDir + File.separator + File(localBgPath).name)
                    } else {
                        localBgPath
                    }
                    doSendBg(localPath, lis)
                }
            },
            onCatch = {
                SetCurrentWatchBgError(lis).reportError(it)
            }
        )
        return bgJob
    }

    /**
     * Success sends onStop(0); failure is thrown as code 28 for the job's onCatch.
     */
    internal suspend fun doSendBg(localPath: String?, lis: OnFatFileProgressListener) {
        val isSetSuccess = enableCurrentWatch(localPath)
        if (isSetSuccess) {
            lis.onStop(0)
        } else {
            throwDialError(28, "RES_ERR_END", null)
        }
    }

    /**
     * With a path, that file is enabled as the background. With no path, the current dial's custom
     * background is deleted: false if there is no current dial, true if it has no background,
     * otherwise the delete result.
     */
    private suspend fun enableCurrentWatch(bgPath: String?): Boolean {
        if (!bgPath.isNullOrEmpty()) {
            return suspendCancellableCoroutine<Boolean> { cont ->
                var isResumed = false
                val watchBgPath: String? =
                    FatUtil.getFatFilePath(bgPath)
                enableCustomWatchBg(watchBgPath, object : OnWatchOpCallback<FatFile> {
                    override fun onSuccess(p0: FatFile?) {
                        if (!isResumed) {
                            isResumed = true
                            cont.resume(true)
                        }
                    }

                    override fun onFailed(p0: BaseError?) {
                        if (!isResumed) {
                            isResumed = true
                            cont.resume(false)
                        }
                    }
                })
            }
        } else {
            // 没有背景路径时删除当前表盘的自定义背景
            val currentId = awaitCurrentWatchInfoInstance()
            if (currentId.isNullOrEmpty()) return false
            val currentBgPath = awaitCustomWatchBgInfoInstance(currentId)
            // An empty answer, which is also what a failed lookup yields, counts as nothing to
            // delete and so as success.
            if (currentBgPath.isBlank()) return true
            return awaitDeleteWatchFileInstance(currentBgPath, true)
        }
    }

    /**
     * The result reflects which callback fired. The Boolean delivered to onSuccess is not
     * examined.
     */
    private suspend fun awaitSetCurrentWatchInfo(path: String): Boolean =
        suspendCancellableCoroutine { cont ->
            var isResumed = false
            applyCurrentWatchInfo(path, object : OnWatchOpCallback<Boolean> {
                override fun onSuccess(message: Boolean?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume(true)
                    }
                }

                override fun onFailed(error: BaseError?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume(false)
                    }
                }
            })
        }

    /**
     * Only a stop code of 0 counts as success. Start and progress events are ignored.
     */
    internal suspend fun awaitDeleteWatchFileInstance(
        dialId: String,
        deletingCurrBg: Boolean = false
    ): Boolean {
        return suspendCancellableCoroutine { cont ->
            var isResumed = false
            removeWatchFile(dialId, deletingCurrBg, object : OnFatFileProgressListener {
                override fun onStart(message: String?) {
                }

                override fun onProgress(progress: Float) {
                }

                override fun onStop(op: Int) {
                    if (!isResumed) {
                        isResumed = true
                        if (op == 0) {
                            cont.resume(true)
                        } else {
                            cont.resume(false)
                        }
                    }
                }
            })
        }
    }

    /**
     * With isBg true, dialId is treated as a path already, such as one returned by
     * getCustomWatchBgInfo. Otherwise the id is resolved first, and an unresolved id ends with
     * onStop(4) without contacting the device.
     */
    fun removeWatchFile(dialId: String?, isBg: Boolean, listener: OnFatFileProgressListener?) {
        if (isBg) {
            super.deleteWatchFile(dialId, listener)
            return
        }
        val path = DialUtil.dialId2Path(dialId)
        if (!path.isNullOrEmpty()) {
            super.deleteWatchFile(path, listener)
            return
        }
        listener?.onStop(4)
    }

    /**
     * This always throws, but is declared to return Unit, so callers still need !! after null
     * checks that already threw. Without a cause, a RuntimeException carrying the message is used.
     */
    internal fun throwDialError(
        code: Int,
        message: String?,
        ex: Throwable? = null
    ) {
        throw DialThrowable(
            code,
            message,
            ex ?: RuntimeException(message)
        )
    }

    /**
     * 手表侧创建文件
     *
     * @param localPath   本地文件全路径
     * @param noNeedCheck 是否不需要检查
     * @param listener    回调监听
     */
    internal suspend fun awaitCreateWatchFileInstance(
        localPath: String?,
        noNeedCheck: Boolean,
        listener: OnFatFileProgressListener
    ): Boolean {
        return suspendCancellableCoroutine { cont ->
            var isResumed = false
            createWatchFile(
                localPath,
                noNeedCheck,
                object : OnFatFileProgressListener {
                    override fun onStop(op: Int) {
                        // Upload events are relayed to the caller's listener before the result
                        // resumes the coroutine; a successful stop is reported after the dial is set.
                        if (op != 0) listener.onStop(op)
                        // Guards against resuming twice if the watch reports more than one stop.
                        if (!isResumed) {
                            isResumed = true
                            cont.resume(op == 0)
                        }
                    }

                    // Start and progress are passed through unchanged so the caller can show
                    // upload progress.
                    override fun onStart(message: String?) {
                        listener.onStart(message)
                    }

                    override fun onProgress(progress: Float) {
                        listener.onProgress(
                            progress
                        )
                    }
                })
        }
    }

    // 压缩
    internal suspend fun doCompressImg(inPath: String, outPath: String) =
        suspendCancellableCoroutine<String> { cont ->
            val bmpConvert = BmpConvert()
            var isResumed = false
            // Cancelling the coroutine releases the converter so it is not left holding resources.
            cont.invokeOnCancellation { bmpConvert.release() }
            bmpConvert.bitmapConvert(
                2,
                inPath, outPath,
                object : OnConvertListener {
                    override fun onStart(path: String?) {
                    }

                    override fun onStop(result: Boolean, output: String?) {
                        if (!isResumed) {
                            isResumed = true
                            // A failed conversion ends the coroutine with an exception. A null
                            // output becomes "/null" so the coroutine returns a string, which
                            // doSendBg then sends.
                            if (result) cont.resume(output ?: "/null")
                            else cont.resumeWithException(RuntimeException("Image conversion failed"))
                            // Released only once, on the first stop event, after the coroutine has
                            // been resumed.
                            bmpConvert.release()
                        }
                    }
                }
            )
        }

    /**
     * 更新通讯录
     *
     * @return 是否更新成功
     */
    suspend fun updateContacts(context: Context?, contactInfos: List<DeviceContacts>?): Boolean =
        suspendCancellableCoroutine { cont ->
            val updateContactsTask = UpdateContactsTask(instance, context, contactInfos)
            // The task's result decides the Boolean, delivered through ContactsUpdateTaskListener
            // with a fresh BooleanRef per call. The task is built from the companion instance
            // field.
            updateContactsTask.setListener(ContactsUpdateTaskListener(Ref.BooleanRef(), cont))
            updateContactsTask.start()
        }


    /**
     * 推送到手表
     */
    fun pushNotification(pkgName: String, title: String, content: String) {
        // When not connected, the notification is only logged and dropped.
        if (isConnectedWithSdk()) {
            // The app name is cut by subStringByByte to range 31 and the title to 36. The content
            // is sent uncut, stamped with the current time.
            val messageInfo = NotificationMsg()
                .setAppName(pkgName.subStringByByte(range = 31))
                .setFlag(NotificationHelper.getNotificationFlag(pkgName))
                .setContent(content)
                .setTitle(title.subStringByByte(range = 36))
                .setTime(System.currentTimeMillis())
                .setOp(0)
            // Both outcomes are ignored, so the caller never learns whether the push succeeded.
            pushMessageInfo(messageInfo, object : OnWatchOpCallback<Boolean> {
                override fun onSuccess(message: Boolean?) {
                }

                override fun onFailed(error: BaseError?) {
                }
            })
        } else {
            alogB("JILI SDK还没连接")
        }
    }


    @Suppress("LABEL_NAME_CLASH")
    fun toDeviceContacts(contactList: List<ContactInfo>?): List<DeviceContacts> {
        val contacts: MutableList<DeviceContacts> = ArrayList()
        contactList?.apply {
            this.forEach {
                // Each contact's id is the index indexOf finds in the input list, converted to
                // Short. A null list yields an empty result.
                val contact = DeviceContacts(contactList.indexOf(it).toShort(), it.name, it.number)
                contacts.add(contact)
            }
        }
        return contacts
    }

    private suspend fun awaitCustomWatchBgInfoInstance(
        dialId: String?
    ): String = suspendCancellableCoroutine { cont ->
        var isResumed = false
        // An empty id resolves to "" without contacting the watch. A failure also yields "", so
        // callers cannot tell it from having no background.
        if (!dialId.isNullOrEmpty()) {
            getCustomWatchBgInfo(
                dialId,
                object : OnWatchOpCallback<String> {
                    override fun onSuccess(message: String?) {
                        if (!isResumed) {
                            isResumed = true
                            cont.resume(message ?: "")
                        }
                    }

                    override fun onFailed(error: BaseError?) {
                        if (!isResumed) {
                            isResumed = true
                            cont.resume("")
                        }
                    }
                }
            )
        } else {
            if (!isResumed) {
                isResumed = true
                cont.resume("")
            }
        }
    }

    /**
     * A failure yields an empty list, which sendWatchToDevice treats as an unreadable watch (code
     * 3).
     */
    internal suspend fun awaitWatchListInstance(): List<String> =
        suspendCancellableCoroutine { cont ->
            var isResumed = false
            fetchWatchList(object : OnWatchOpCallback<List<String>> {
                override fun onSuccess(dialList: List<String>?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume(dialList ?: emptyList())
                    }
                }

                override fun onFailed(error: BaseError?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume(emptyList())
                    }
                }
            })
        }

    /**
     * A failure or a null name both yield "".
     */
    internal suspend fun awaitCurrentWatchInfoInstance(): String {
        return suspendCancellableCoroutine<String> { cont ->
            var isResumed = false
            fetchCurrentWatchInfo(object : OnWatchOpCallback<String> {
                override fun onSuccess(dialName: String?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume(dialName ?: "")
                    }
                }

                override fun onFailed(error: BaseError?) {
                    if (!isResumed) {
                        isResumed = true
                        cont.resume("")
                    }
                }
            })
        }
    }

    /**
     * Each raw entry is turned into a dial id, and entries that give no id are dropped by
     * mapNotNull.
     */
    fun fetchWatchList(callback: OnWatchOpCallback<List<String>>) {
        listWatchList(object : OnWatchOpCallback<List<String>> {
            override fun onSuccess(p0: List<String>?) {
                callback.onSuccess(p0?.mapNotNull {
                    DialUtil.pathorName2DialId(it)
                })
            }

            override fun onFailed(p0: BaseError?) {
                callback.onFailed(p0)
            }
        })
    }

    fun fetchCurrentWatchInfo(callback: OnWatchOpCallback<String>) {
        super.getCurrentWatchInfo(object : OnWatchOpCallback<String> {
            override fun onSuccess(p0: String?) {
                // A null reply is passed on as null; any other reply is converted to a dial id.
                callback.onSuccess(p0?.let { DialUtil.pathorName2DialId(it) })
            }

            override fun onFailed(p0: BaseError?) {
                callback.onFailed(p0)
            }
        })
    }

    fun applyCurrentWatchInfo(fileName: String?, callback: OnWatchOpCallback<Boolean>) {
        // The id is resolved to a path. An unresolved id fails with code 4 and the device is not
        // called.
        val path: String? = DialUtil.dialId2Path(fileName)
        if (path.isNullOrEmpty())
            callback.onFailed(BaseError(4, "Could not find the file"))
        else
            super.setCurrentWatchInfo(path, object : OnWatchOpCallback<Boolean?> {
                override fun onSuccess(p0: Boolean?) {
                    callback.onSuccess(p0)
                }

                override fun onFailed(p0: BaseError?) {
                    callback.onFailed(p0)
                }
            })
    }

    /**
     * Pure pass-through to the base class.
     */
    override fun getWatchMessage(p0: String?, p1: OnWatchOpCallback<String?>?) {
        super.getWatchMessage(p0, p1)
    }

    override fun createWatchFile(
        p0: String?,
        p1: Boolean,
        p2: OnFatFileProgressListener?
    ) {
        // Pass-through used by awaitCreateWatchFileInstance for uploads.
        super.createWatchFile(p0, p1, p2)
    }
}
