/*
 * Decides whether a ring, identified by its MAC, is authorised for the ECG, mood and glucose
 * features, and sends that state to the ring. Authorisation is cached in three per-feature MAC
 * lists in LocalSave. The check methods read that cache first and only query the server when the
 * MAC is absent, adding the MAC after a positive answer so later checks stay local. The server
 * query is a blocking HTTPS POST wrapped in a suspend function with a timeout, which callers run
 * through Ktx.runIo and await. syncAuthState2Ring sends only what the local lists hold, so it
 * reflects the server only after updateDeviceAuthorityFromServer has stored a result.
 */
package com.obdevex.ringsdk.util

import com.obdevex.aizo.ble.util.Ktx
import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.BaseManager
import com.obdevex.ringsdk.be.BtHelper
import com.obdevex.ringsdk.be.DeviceManager
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.DeviceAuthResult
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.callback.BCallback
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ext.logIx
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdevex.aizo.ble.util.Ktx.runIo
import java.io.BufferedReader
import java.io.InputStreamReader
import java.io.OutputStream
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

/**
 * As an object it has a single instance, and the LocalSave lists are the only persistent state its
 * methods share.
 */
object DeviceAuthManager : BaseManager() {

    /**
     * 根据授权类型添加对应的设备MAC
     */
    fun addAuthorizedMacByType(mac: String, type: AuthType) {

        // Each branch adds mac only when it is absent, so repeated calls keep one entry per MAC.
        // The list is read, appended to and assigned back, so the change also goes through the
        // LocalSave property setter.
        when (type) {

            AuthType.GLU -> {
                if (!LocalSave.gluMacList.contains(mac)) {
                    var temp = LocalSave.gluMacList
                    temp.add(mac)
                    LocalSave.gluMacList = temp
                }
            }

            AuthType.ECG -> {
                if (!LocalSave.ecgMacList.contains(mac)) {
                    var temp = LocalSave.ecgMacList
                    temp.add(mac)
                    LocalSave.ecgMacList = temp
                }
            }

            AuthType.MOOD -> {
                if (!LocalSave.moodMacList.contains(mac)) {
                    var temp = LocalSave.moodMacList
                    temp.add(mac)
                    LocalSave.moodMacList = temp
                }
            }

        }


    }

    /**
     * 检查授权类型对应的授权列表是否已经有了授权
     */
    fun checkLocalAuthorityStateByType(mac: String, type: AuthType): Boolean {
        // Purely local with no network access, so a MAC missing from the list returns false even
        // when the server would authorise it.
        return when (type) {

            AuthType.GLU -> {
                logBx("LocalSave.gluMacList : ${LocalSave.gluMacList}")

                LocalSave.gluMacList.contains(mac)
            }

            AuthType.ECG -> {
                logBx("LocalSave.ecgMacList : ${LocalSave.ecgMacList}")
                LocalSave.ecgMacList.contains(mac)
            }

            AuthType.MOOD -> {
                logBx("LocalSave.moodMacList : ${LocalSave.moodMacList}")
                LocalSave.moodMacList.contains(mac)
            }
        }
    }

    /**
     * 根据授权类型判断服务端返回的对应授权状态是否为未授权(0)
     */
    private fun checkState(result: DeviceAuthResult, type: AuthType) = when (type) {
        // True only for the unauthorised value 0. Any other value, such as 1 or 2, makes this
        // false, so checkDeviceAuthorityByType treats it as authorised.
        AuthType.ECG -> result.ecg_state == 0
        AuthType.MOOD -> result.mood_state == 0
        AuthType.GLU -> result.glu_state == 0
    }


    /**
     * 检查设备是否有授权，分本地和服务端两个维度
     */
    suspend fun checkDeviceAuthorityByType(mac: String, type: AuthType): Boolean {
        // 本地是否有授权

        val checkLocalAuthorityState = checkLocalAuthorityStateByType(mac, type)

        // A local hit returns at once without contacting the server, so a cached authorisation
        // stays in effect whatever the server later reports.
        if (checkLocalAuthorityState) {
            logBx("本地有授权信息")
            return true
        }

        // 服务器是否有授权
        val checkDeviceAuthority = Ktx.runIo {
            // The server query reads DeviceManager.getFirmwareParams() and runs on the IO dispatcher.
            // This coroutine waits for it.
            getDeviceAuthorityFromServer(DeviceManager.getFirmwareParams())
        }.await()
        // Authorised means a non-null reply whose state for this type is not 0. For example,
        // ecg_state 1 with type ECG passes, and ecg_state 0 falls through to false.
        if (checkDeviceAuthority != null && !checkState(checkDeviceAuthority, type)) {
            logBx("服务器查询到有授权,add 本地")
            // Caching the positive answer means the next check for this feature returns from the
            // local branch above.
            addAuthorizedMacByType(currentMac, type)
            return true
        }
        logBx("服务器查询到没有授权")
        return false
    }

    /**
     * 检查设备是否有血糖授权
     */
    fun checkDeviceGluAuthority(mac: String, callback: BCallback) {
        // Any exception from the check, including the network step, is delivered to the callback
        // as false instead of being propagated. The result is passed through runMain.
        aLifeScope.launch {
            try {
                val authState = checkMacGluAuthority(mac)
                runMain { callback.result(authState) }
            } catch (e: Exception) {
                runMain { callback.result(false) }
            }
        }

    }

    /**
     * 检查以及授权列表内是否有授权
     * @param mac
     */
    suspend fun checkMacGluAuthority(mac: String): Boolean {
        // 本地是否有授权
        val checkLocalAuthorityState = checkLocalAuthorityStateByType(mac, AuthType.GLU)
        if (checkLocalAuthorityState) {
            logIx("该戒指已获得血糖功能授权")
            return true
        }

        // 服务器是否有授权
        val checkDeviceAuthority = Ktx.runIo {
            getDeviceAuthorityFromServer(DeviceManager.getFirmwareParams())
        }.await()

        // Same rule as checkState: null or glu_state 0 means unauthorised, and any other value
        // caches mac in the glucose list. For example, glu_state 1 returns true, and the next call
        // is answered locally.
        if (checkDeviceAuthority == null || checkDeviceAuthority.glu_state == 0) {
            logIx("该戒指未获得血糖功能授权")
            return false
        }
        addAuthorizedMacByType(mac, AuthType.GLU)
        logIx("该戒指已获得血糖功能授权")
        return true
    }


    /**
     * 从服务端获取设备的授权状态，需要在协程中使用
     * @param deviceParams 设备信息
     */
    suspend fun getDeviceAuthorityFromServer(deviceParams: FirmwareParams): DeviceAuthResult? {
        // 请求参数
        val params = mapOf(
            "cmd" to "check_device_auth_state",
            "cusbrandname" to deviceParams.brandName,
            "modelname" to deviceParams.modelName,
            "sysplatform" to deviceParams.platform,
            "version" to deviceParams.fwmVersion,
            "resversion" to deviceParams.resVersion,
            "productsn" to deviceParams.productSn,
            "batterycode" to deviceParams.batteryCode,
            "bak" to deviceParams.reserved,
            "devicecid" to currentMac,
            "devicemac" to currentMac
        )

        // 正常返回数据
        var result: DeviceAuthResult? = DeviceAuthResult()

        // runCatching turns anything thrown into onFailure, including a non-200 JSON code resumed
        // as an exception. withTimeoutOrNull yields null on timeout, which reaches onSuccess as
        // data == null.
        runCatching {
            withTimeoutOrNull(HttpUtil.TIMEOUT.toLong()) {
                // The block performs the whole blocking request synchronously and resumes the
                // continuation exactly once before returning. It resumes with the parsed result on
                // code 200 and with an exception on every other path.
                suspendCancellableCoroutine<BaseResult<DeviceAuthResult>> { continuation ->
                    // 服务器地址
                    val host = (Constant.SERVER_BASE_URL ?: "https://auth-server.example:8182/") + "oms?type=app"
                    // 请求超时时长，单位毫秒
                    val timeout = HttpUtil.TIMEOUT
                    // SSL配置
                    val sslParams = HttpSslManager.getSslSocketFactory()
                    // 请求体
                    var body: MutableMap<String, String?>? = params.toMutableMap()

                    // Declared outside the try so that finally can disconnect even when opening,
                    // writing or reading fails.
                    var conn: HttpsURLConnection? = null
                    try {
                        // 日志打印
                        logBx("请求URL： $host")
                        // Logged before the app and phone fields are merged in below, so this line
                        // shows only the firmware parameters and MACs.
                        logBx("请求参数： ${Gson().toJson(body, paramsTypeToken)}")

                        // 创建请求连接
                        conn = URL(host).openConnection() as HttpsURLConnection
                        // 设置SSL及请求配置
                        conn.apply {
                            sslSocketFactory = sslParams.sSLSocketFactory
                            // Delegates to the platform's default hostname verifier, so the
                            // certificate must still match the host while the socket factory comes
                            // from HttpSslManager.
                            hostnameVerifier = HostnameVerifier { hostname, session ->
                                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                            }
                            // body is always initialised from params above, so this always selects
                            // POST. doOutput is needed to obtain the output stream written below.
                            requestMethod = if (body == null) "GET" else "POST"
                            connectTimeout = timeout
                            readTimeout = timeout
                            useCaches = false
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("charset", "UTF-8")
                            setRequestProperty("Accept", "application/json")
                            setRequestProperty("platform", "Android")
                            doOutput = true
                        }

                        // 建立连接
                        conn.connect()
                        logBx("连接成功")

                        // 写入请求体（POST请求）
                        body?.also {
                            // The app and phone fields are added here, so they appear only in the
                            // second log and in the written JSON. appversion and appversionCode
                            // get the same value, as do appname and appchannel.
                            it["appversion"] = LocalSave.appVersion
                            it["appversionCode"] = LocalSave.appVersion
                            it["appname"] = LocalSave.appName
                            it["appchannel"] = LocalSave.appName
                            it["pubchannel"] = "unknow"
                            it["systype"] = "2"
                            it["phone_mfr"] = AppSystemUtil.manufacturer
                            it["osversion"] = AppSystemUtil.androidVersion
                            it["country"] = AppSystemUtil.country
                            it["language"] = AppSystemUtil.language

                            val outputStream: OutputStream = conn.outputStream
                            logBx("请求Body： ${Gson().toJson(body, bodyTypeToken)}")
                            // The map is serialised to JSON and written as bytes using
                            // toByteArray's default charset. Closing the stream ends the body
                            // before the response is requested.
                            outputStream.write(Gson().toJson(body, bytesTypeToken).toByteArray())
                            outputStream.close()
                        }

                        // 获取返回结果
                        val responseCode = conn.responseCode
                        // The HTTP code is only logged. Success is decided by the code field
                        // inside the JSON.
                        logBx("请求结果Code： $responseCode")

                        // For an HTTP error status, inputStream throws, and the catch below turns
                        // that into a failure.
                        BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { reader ->
                            val response = reader.readText()
                            val baseResult = Gson().fromJson<BaseResult<DeviceAuthResult>>(response, resultTypeToken)
                            // Only JSON code 200 counts as success. For example, code 500 with a
                            // message resumes with Exception(message), which ends in onFailure.
                            if (baseResult.code == 200) {
                                continuation.resume(baseResult)
                            } else {
                                // 请求失败，打印错误信息
                                logBx("请求失败，Response： $response")
                                continuation.resumeWithException(Exception(baseResult.message))
                            }
                        }
                    } catch (e: Exception) {
                        // 异常处理
                        logEx("HTTP请求异常： $e")
                        e.printStackTrace()
                        // Resuming with the error here keeps the suspended caller from waiting
                        // forever when any step above throws.
                        continuation.resumeWithException(e)
                    } finally {
                        // 断开连接
                        conn?.disconnect()
                    }


                }
            }
        }.onSuccess { data ->
            // 返回数据成功
            logBx("查询设备MAC授权状态成功： $data")
            // data is null only when the timeout fired. Otherwise, its data field replaces the
            // initial result.
            if (data != null) {
                result = data.data
            }
        }.onFailure { e ->
            logBx("查询设备MAC授权状态失败： ${e.message}")

        }

        // After a timeout or failure this is still the initially constructed DeviceAuthResult
        // rather than null. Callers' null checks therefore catch only a null data field in a
        // successful reply.
        return result
    }

    /**
     * 从服务端获取设备的授权状态并更新本地授权列表
     * @param mac 设备mac
     * @param deviceParams 设备信息
     */
    suspend fun updateDeviceAuthorityFromServer(mac: String, deviceParams: FirmwareParams) {
        // 请求参数
        val params = mapOf(
            "cmd" to "check_device_auth_state",
            "cusbrandname" to deviceParams.brandName,
            "modelname" to deviceParams.modelName,
            "sysplatform" to deviceParams.platform,
            "version" to deviceParams.fwmVersion,
            "resversion" to deviceParams.resVersion,
            "productsn" to deviceParams.productSn,
            "batterycode" to deviceParams.batteryCode,
            "bak" to deviceParams.reserved,
            "devicecid" to mac,
            "devicemac" to mac
        )

        // 正常返回数据
        var result: DeviceAuthResult? = DeviceAuthResult()



        // Uses the same request, timeout and failure handling as getDeviceAuthorityFromServer, but
        // sends mac as devicecid and devicemac. The result only feeds the local lists, and nothing
        // is returned.
        runCatching {
            withTimeoutOrNull(HttpUtil.TIMEOUT.toLong()) {
                suspendCancellableCoroutine<BaseResult<DeviceAuthResult>> { continuation ->
                    // 服务器地址
                    val host = (Constant.SERVER_BASE_URL ?: "https://auth-server.example:8182/") + "oms?type=app"
                    // 请求超时时长，单位毫秒
                    val timeout = HttpUtil.TIMEOUT
                    // SSL配置
                    val sslParams = HttpSslManager.getSslSocketFactory()
                    // 请求体
                    var body: MutableMap<String, String?>? = params.toMutableMap()

                    var conn: HttpsURLConnection? = null
                    try {
                        // 日志打印
                        logBx("请求URL： $host")
                        logBx("请求参数： ${Gson().toJson(body, paramsTypeToken)}")

                        // 创建请求连接
                        conn = URL(host).openConnection() as HttpsURLConnection
                        // 设置SSL及请求配置
                        conn.apply {
                            sslSocketFactory = sslParams.sSLSocketFactory
                            hostnameVerifier = HostnameVerifier { hostname, session ->
                                HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                            }
                            requestMethod = if (body == null) "GET" else "POST"
                            connectTimeout = timeout
                            readTimeout = timeout
                            useCaches = false
                            setRequestProperty("Content-Type", "application/json")
                            setRequestProperty("charset", "UTF-8")
                            setRequestProperty("Accept", "application/json")
                            setRequestProperty("platform", "Android")
                            doOutput = true
                        }

                        // 建立连接
                        conn.connect()
                        logBx("连接成功")

                        // 写入请求体（POST请求）
                        body?.also {
                            it["appversion"] = LocalSave.appVersion
                            it["appversionCode"] = LocalSave.appVersion
                            it["appname"] = LocalSave.appName
                            it["appchannel"] = LocalSave.appName
                            it["pubchannel"] = "unknow"
                            it["systype"] = "2"
                            it["phone_mfr"] = AppSystemUtil.manufacturer
                            it["osversion"] = AppSystemUtil.androidVersion
                            it["country"] = AppSystemUtil.country
                            it["language"] = AppSystemUtil.language

                            val outputStream: OutputStream = conn.outputStream
                            logBx("请求Body： ${Gson().toJson(body, bodyTypeToken)}")
                            outputStream.write(Gson().toJson(body, bytesTypeToken).toByteArray())
                            outputStream.close()
                        }

                        // 获取返回结果
                        val responseCode = conn.responseCode
                        logBx("请求结果Code： $responseCode")

                        BufferedReader(InputStreamReader(conn.inputStream, "UTF-8")).use { reader ->
                            val response = reader.readText()
                            val baseResult = Gson().fromJson<BaseResult<DeviceAuthResult>>(response, resultTypeToken)
                            if (baseResult.code == 200) {
                                continuation.resume(baseResult)
                            } else {
                                // 请求失败，打印错误信息
                                logBx("请求失败，Response： $response")
                                continuation.resumeWithException(Exception(baseResult.message))
                            }
                        }
                    } catch (e: Exception) {
                        // 异常处理
                        logEx("HTTP请求异常： $e")
                        e.printStackTrace()
                        continuation.resumeWithException(e)
                    } finally {
                        // 断开连接
                        conn?.disconnect()
                    }
                }
            }
        }.onSuccess { data ->
            // 返回数据成功，按授权状态更新本地授权列表
            logBx("查询设备MAC授权状态成功： $data")
            // A feature is added only when its state is exactly 1, each feature checked
            // independently. Values of 0 or anything else leave existing entries untouched, so
            // this never removes a MAC. For example, ecg_state 1, glu_state 0, mood_state 1 adds
            // mac to the ECG and mood lists.
            if (data != null) {
                result = data.data
                result?.also {
                    if (it.ecg_state == 1) {
                        addAuthorizedMacByType(mac, AuthType.ECG)
                    }
                    if (it.glu_state == 1) {
                        addAuthorizedMacByType(mac, AuthType.GLU)
                    }
                    if (it.mood_state == 1) {
                        addAuthorizedMacByType(mac, AuthType.MOOD)
                    }
                }
            }
        }.onFailure { e ->
            logBx("查询设备MAC授权状态失败： ${e.message}")
        }
    }

    /**
     * Selects which LocalSave MAC list and which server state field a check uses.
     */
    enum class AuthType {
        /**
         * 心电
         */
        ECG,

        /**
         * 情绪
         */
        MOOD,

        /**
         * 血糖
         */
        GLU,
    }

    /**
     * 检查设备是否有心电授权
     */
    fun checkDeviceEcgAuthorityState(mac: String, callback: BCallback) {
        // Same wrapper as checkDeviceGluAuthority, but it goes through the generic
        // local-then-server check for ECG.
        aLifeScope.launch {
            try {
                val authState = checkDeviceAuthorityByType(mac, AuthType.ECG)
                runMain { callback.result(authState) }
            } catch (e: Exception) {
                runMain { callback.result(false) }
            }
        }


    }

    /**
     * 检查设备是否有血糖授权
     */
    fun checkDeviceGluAuthorityState(mac: String, callback: BCallback) {
        // Delegates entirely, so glucose uses checkMacGluAuthority while ECG and mood use
        // checkDeviceAuthorityByType.
        checkDeviceGluAuthority(mac, callback)
    }

    /**
     * 检查情绪授权
     */

    fun checkDeviceMoodAuthorityState(mac: String, callback: BCallback) {
        aLifeScope.launch {
            try {
                val authState = checkDeviceAuthorityByType(mac, AuthType.MOOD)
                runMain { callback.result(authState) }
            } catch (e: Exception) {
                runMain { callback.result(false) }
            }
        }

    }

    /**
     * Builds one command whose three flag bytes come only from the local lists. Call
     * updateDeviceAuthorityFromServer first if the ring should reflect the server state.
     */
    suspend fun syncAuthState2Ring(mac: String) {
        logBx("LocalSave.gluMacList : ${LocalSave.gluMacList}")
        logBx("LocalSave.ecgMacList : ${LocalSave.ecgMacList}")
        logBx("LocalSave.moodMacList : ${LocalSave.moodMacList}")
        // 是否存在对应MAC的血糖授权
        val isGluAuthed = if (LocalSave.gluMacList.contains(mac)) 1 else 0
        // 是否存在对应MAC的心电授权
        val isEcgAuthed = if (LocalSave.ecgMacList.contains(mac)) 1 else 0
        // 是否存在对应MAC的心情授权
        val isMoodAuthed = if (LocalSave.moodMacList.contains(mac)) 1 else 0

        logBx("isGluAuthed =: ${isGluAuthed}" + "  isEcgAuthed=: ${isEcgAuthed}" + "  isMoodAuthed=: ${isMoodAuthed}")
        // 发送授权状态到戒指
        val header = byteArrayOf(0x81.toByte(), 0x09)
        // Byte order is mood, glucose, ECG, each 1 or 0. For example, a mac present only in the
        // glucose and ECG lists gives body 00 01 01.
        val body = byteArrayOf(isMoodAuthed.toByte(), isGluAuthed.toByte(), isEcgAuthed.toByte())

        // The Bluetooth request runs through runIo and is awaited, so this suspends until
        // BtHelper.requestHex returns a reply or null.
        val checkResult = runIo { BtHelper.requestHex(header + body, byteArrayOf(0x82.toByte(), 0x09)) }.await()
        // Success means a non-null reply whose byte at index 2 is nonzero. A null reply or a 0 at
        // that index is only logged as a failure and is not reported to the caller.
        if (checkResult != null && checkResult[2] != 0x00.toByte()) {
            logBx("同步授权状态到戒指成功")
        } else {
            logBx("同步授权状态到戒指失败")
        }
    }

    /* <------------------相关Data类型---------------------> */
    /**
     * 请求参数的GSON类型
     */
    private val paramsTypeToken = object : TypeToken<Map<String, String?>>() {}.type

    /**
     * 请求Body日志的GSON类型
     */
    private val bodyTypeToken = object : TypeToken<Map<String, String?>>() {}.type

    /**
     * 写入请求体的GSON类型
     */
    private val bytesTypeToken = object : TypeToken<Map<String, String?>>() {}.type

    /**
     * 返回结果的GSON类型
     */
    private val resultTypeToken = object : TypeToken<BaseResult<DeviceAuthResult>>() {}.type
}
