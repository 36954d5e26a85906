/*
 * Uploads one activation report for the connected ring to the server and records success locally.
 * uploadActivate copies device details from WatchAboutBean onto the caller's ActivateInfoReq,
 * turns every property into a map, adds app and phone fields, and POSTs the result as JSON over
 * HTTPS. The blocking exchange runs inside suspendCancellableCoroutine under withTimeout, and the
 * continuation resumes with the parsed BaseResult or a failure. On success, the command string
 * selects which LocalSave.deviceActivate state and time pair is set; on failure, the outcome is
 * only logged.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.ActivateInfoReq
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.WatchAboutBean
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.reflect.full.memberProperties
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeout

object ActivateManager {
    /**
     * These four strings are sent as the request's cmd and select the LocalSave pair updated on
     * success; any other cmder is still uploaded but stores nothing.
     */
    val ACTIVATE_TYPE_DEVICE_CMD = "uploaddeviceactivation"
    val ACTIVATE_TYPE_ECG_CMD = "uploadecgactivation"
    val ACTIVATE_TYPE_GLU_CMD = "uploadgluactivation"
    val ACTIVATE_TYPE_MOOD_CMD = "uploadmoodactivation"

    var TIMEOUT = 30000

    /**
     * 上报服务器设备激活
     */
    suspend fun uploadActivate(watchAboutBean: WatchAboutBean, info: ActivateInfoReq, cmder: String){
        // The fields are written into the caller's info object, so it is changed in place before
        // serialization.
        info.devicetype = Constant.DEVICE_TYPE_SMARTRING
        info.modelname = watchAboutBean.hwModel
        info.sysplatform = watchAboutBean.terminalPlatform
        info.version = watchAboutBean.sfVersion
        info.resversion = watchAboutBean.resVersion
        info.bak = watchAboutBean.reserved
        info.etuiversion = watchAboutBean.uiSystemVer
        info.cusbrandname = watchAboutBean.customerCode
        info.batterycode = watchAboutBean.batteryModel
        info.productsn = watchAboutBean.batteryModel
        // Both devicecid and devicemac come from currentMac, so they describe whichever ring is
        // current at call time.
        info.devicecid = UuidUtil.genUuidFromMac(currentMac)//cid
        info.appuid = UuidUtil.getUniqueId()//uid
        info.cmd = cmder
        info.devicemac = currentMac

        // runCatching gathers every thrown error into res, including the timeout cancellation and
        // the failures resumed below, so callers never see an exception.
        val res = kotlin.runCatching {
            // Request parameters: every property of the request bean by name
            val paramsMap: MutableMap<String, Any?>? =
                ActivateInfoReq::class.memberProperties.associate { it.name to it.get(info) }.toMutableMap()
            val timeout = HttpUtil.TIMEOUT
            val sslParams = HttpSslManager.getSslSocketFactory()
            // When SERVER_BASE_URL is null, a built-in host is used; the path is appended as is,
            // so the base must end with "/".
            val host = (Constant.SERVER_BASE_URL ?: "https://wear.example:8182/") + "oms?type=app"
            // HttpUtil.TIMEOUT in milliseconds bounds the whole exchange, and the same value is
            // used below for connect and read timeouts.
            withTimeout(timeout.toLong()) {
                suspendCancellableCoroutine<BaseResult<String>> { continuation ->
                    var connection: HttpsURLConnection? = null
                    try {
                        logBx("请求URL： $host")
                        // This JSON is only logged, and it is made before the app and phone fields
                        // are added.
                        val params = Gson().toJson(paramsMap, object : TypeToken<MutableMap<String, Any?>>() {}.type)
                        logBx("请求参数： $params")
                        val conn = URL(host).openConnection() as HttpsURLConnection
                        connection = conn
                        conn.sslSocketFactory = sslParams.sSLSocketFactory
                        conn.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                        conn.requestMethod = if (paramsMap == null) "GET" else "POST"
                        conn.connectTimeout = HttpUtil.TIMEOUT
                        conn.readTimeout = HttpUtil.TIMEOUT
                        conn.useCaches = false
                        conn.setRequestProperty("Content-Type", "application/json")
                        conn.setRequestProperty("charset", "UTF-8")
                        conn.setRequestProperty("Accept", "application/json")
                        conn.setRequestProperty("platform", "Android")
                        conn.doOutput = true
                        conn.connect()
                        logBx("连接成功")
                        // These entries are added before the body is written, so they are sent;
                        // any property with the same name is overwritten.
                        if (paramsMap != null) {
                            paramsMap["appversion"] = LocalSave.appVersion
                            paramsMap["appversionCode"] = LocalSave.appVersion
                            paramsMap["appname"] = LocalSave.appName
                            paramsMap["appchannel"] = LocalSave.appName
                            paramsMap["pubchannel"] = "unknow"
                            paramsMap["systype"] = "2"
                            paramsMap["phone_mfr"] = AppSystemUtil.manufacturer
                            paramsMap["osversion"] = AppSystemUtil.androidVersion
                            paramsMap["country"] = AppSystemUtil.country
                            paramsMap["language"] = AppSystemUtil.language
                            val outputStream = conn.outputStream
                            val body = Gson().toJson(paramsMap, object : TypeToken<MutableMap<String, Any?>>() {}.type)
                            logBx("请求Body： $body")
                            val bodyJson = Gson().toJson(paramsMap, object : TypeToken<MutableMap<String, Any?>>() {}.type)
                            outputStream.write(bodyJson.toByteArray(Charsets.UTF_8))
                            outputStream.close()
                        }
                        // Reading responseCode sends the request and waits; for statuses of 400
                        // and above, inputStream then throws, which leads to the catch.
                        logBx("请求结果Code： " + conn.responseCode)
                        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                            val text = reader.readText()
                            val result: BaseResult<String> =
                                Gson().fromJson(text, object : TypeToken<BaseResult<String>>() {}.type)
                            // Success depends only on the body's code, not the HTTP status: for
                            // example, HTTP 200 with body code 500 resumes with a failure carrying
                            // result.message.
                            if (result.code == 200) {
                                continuation.resumeWith(Result.success(result))
                            } else {
                                logBx("请求失败，Response： $text")
                                continuation.resumeWith(Result.failure(Exception(result.message)))
                            }
                        }
                    } catch (e: Exception) {
                        logEx("HTTP请求异常： $e")
                        e.printStackTrace()
                        // Resuming with the failure ends the suspension here, so the caller does
                        // not wait out the full timeout.
                        continuation.resumeWith(Result.failure(e))
                    } finally {
                        // The connection is released on every path.
                        connection?.disconnect()
                    }
                }
            }
        }
        res.onSuccess {
            logBx("$cmder => 上报服务器设备激活成功  $it")
            // The uploaded kind's stored state is "1" and its time is the moment of success, not
            // the server's time.
            val time = TimeUtil.getTimeStr2(System.currentTimeMillis())
            when (cmder) {
                ACTIVATE_TYPE_DEVICE_CMD -> {
                    LocalSave.deviceActivate.device_activate_state = "1"
                    LocalSave.deviceActivate.device_activate_time = time
                }
                ACTIVATE_TYPE_ECG_CMD -> {
                    LocalSave.deviceActivate.ecg_activate_state = "1"
                    LocalSave.deviceActivate.ecg_activate_time = time
                }
                ACTIVATE_TYPE_GLU_CMD -> {
                    LocalSave.deviceActivate.glu_activate_state = "1"
                    LocalSave.deviceActivate.glu_activate_time = time
                }
                ACTIVATE_TYPE_MOOD_CMD -> {
                    LocalSave.deviceActivate.mood_activate_state = "1"
                    LocalSave.deviceActivate.mood_activate_time = time
                }
            }
        }
        // Nothing is stored on failure, so any earlier activation state stays as it was.
        res.onFailure {
            logBx("$cmder => 上报服务器设备激活失败  ${it.message}")
        }
    }

}
