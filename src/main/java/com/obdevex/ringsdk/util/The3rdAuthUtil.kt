/*
 * Fetches third-party service access and auth records for the ECG, GLU and MOOD categories from a
 * remote endpoint and caches them in LocalSave, which the getters read back. The overload that
 * takes a time argument compares that time with the last overall update timestamp and only calls
 * the plain overload when 24 hours have passed. The plain overload POSTs a JSON command over
 * HttpsURLConnection inside a cancellable coroutine with a timeout and parses a BaseResult list.
 * It sorts the records by id, clears the cached lists chosen by function, regroups the records by
 * their own function field, and saves each non-empty group with its own timestamp. Each getter
 * returns the first cached record of its category.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.The3rdAuthInfo
import com.obdevex.ringsdk.bean.The3rdAuthInfoResult
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.obdevex.aizo.ble.util.Ktx.runIo
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * 第三方服务访问和鉴权信息
 */
object The3rdAuthUtil {

    /** 更新时间间隔，默认24小时 */
    private val updateInterval = 24 * 60 * 60 * 1000

    /** 返回心电的鉴权信息 */
    fun getEcgAuthInfo(): The3rdAuthInfo? {
        // Returns null when nothing is cached, so callers can tell that no data exists yet.
        // Otherwise it returns the first entry, which after an update has the lowest id because
        // records are sorted by id before saving.
        return if (LocalSave.ecgAuthInfo.isNullOrEmpty()){
            null
        }else{
            LocalSave.ecgAuthInfo[0]
        }
    }

    /** 返回情绪的鉴权信息 */
    fun getMoodAuthInfo(): The3rdAuthInfo? {
        return if (LocalSave.moodAuthInfo.isNullOrEmpty()){
            null
        }else{
            LocalSave.moodAuthInfo[0]
        }
    }

    /** 返回指定型号的血糖数据源的鉴权信息 */
    fun getGluDataModel(type:Int): The3rdAuthInfo {
        // Matches modelNo as a string, so type 3 selects entries whose modelNo is "3". When
        // nothing matches, it falls back to entries whose modelNo is "1".
        var list = LocalSave.gluAuthInfo.filter { it.modelNo == type.toString() } as ArrayList<The3rdAuthInfo>
        if (list.isNullOrEmpty()){
            list = LocalSave.gluAuthInfo.filter { it.modelNo == "1" } as ArrayList<The3rdAuthInfo>//没有匹配时返回默认型号
        }
        // If neither the requested model nor the default model is cached, first() throws
        // NoSuchElementException.
        return list.first()
    }

    /** 更新时间，单位：毫秒，默认为24小时（86400000毫秒）*/
    fun getUpdateInterval(): Int {
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an Int.
        return updateInterval
    }

    /**
     * function chooses which category the server is asked for and which cached lists are cleared
     * later. Null or "ALL", in any letter case, covers all three.
     */
    suspend fun updateThe3rdAuthInfo(function: String? = null) {//function:ECG，GLU，MOOD，ALL
        val params = mapOf("cmd" to "get3rdauthinfo", "function" to function)
        // This JSON is only logged. The body that is actually sent is built from map inside the
        // request block.
        val gson = Gson().toJson(params, object : TypeToken<Map<String, String?>>() {}.type)
        logBx("更新3rd访问信息： Url=https://auth.example:8182/oms?type=app, Body=$gson")
        // Exceptions passed to resumeWithException come out here as a failed Result, so the
        // onFailure branch below handles them instead of the caller.
        val result = runCatching {
            val map: MutableMap<String, Any?> = params.toMap<String, Any?>().toMutableMap()
            val sslParams = HttpSslManager.getSslSocketFactory()
            // If the exchange takes longer than HttpUtil.TIMEOUT ms, this yields null. onSuccess
            // then receives null and the null check skips every cache change.
            withTimeoutOrNull(HttpUtil.TIMEOUT.toLong()) {
                // The blocking HTTP exchange runs directly in this block, on whatever thread the
                // caller uses. The time-gated overload routes it through runIo.
                suspendCancellableCoroutine<BaseResult<List<The3rdAuthInfoResult>>> { continuation ->
                    val host = (Constant.SERVER_BASE_URL ?: "https://auth.example:8182/") + "oms?type=app"
                    // Declared outside the try so that finally can disconnect even when a step
                    // after openConnection throws.
                    var connection: HttpsURLConnection? = null
                    try {
                        logBx("请求URL： $host")
                        logBx("请求参数： " + Gson().toJson(map, object : TypeToken<Map<String, Any?>>() {}.type))
                        val conn = URL(host).openConnection() as HttpsURLConnection
                        connection = conn
                        // Uses the socket factory from HttpSslManager instead of the platform
                        // default, but keeps the default hostname verifier.
                        conn.sslSocketFactory = sslParams.sSLSocketFactory
                        conn.hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier()
                        conn.requestMethod = "POST"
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
                        // 追加公共的应用和设备信息
                        map["appversion"] = LocalSave.appVersion
                        map["appversionCode"] = LocalSave.appVersion
                        map["appname"] = LocalSave.appName
                        map["appchannel"] = LocalSave.appName
                        map["pubchannel"] = "unknow"
                        map["systype"] = "2"
                        map["phone_mfr"] = AppSystemUtil.manufacturer
                        map["osversion"] = AppSystemUtil.androidVersion
                        map["country"] = AppSystemUtil.country
                        map["language"] = AppSystemUtil.language
                        val outputStream = conn.outputStream
                        logBx("请求Body： " + Gson().toJson(map, object : TypeToken<Map<String, Any?>>() {}.type))
                        val body = Gson().toJson(map, object : TypeToken<Map<String, Any?>>() {}.type)
                        outputStream.write(body.toByteArray(Charsets.UTF_8))
                        // Closing the stream ends the request body. Reading responseCode
                        // afterwards makes the connection send the request and read the status.
                        outputStream.close()
                        logBx("请求结果Code： " + conn.responseCode)
                        // Only the normal input stream is read. For HTTP error statuses
                        // getInputStream throws, and the catch below turns that into a failure.
                        BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { reader ->
                            val text = reader.readText()
                            val response: BaseResult<List<The3rdAuthInfoResult>> = Gson().fromJson(
                                text,
                                object : TypeToken<BaseResult<List<The3rdAuthInfoResult>>>() {}.type
                            )
                            // Success is judged by the code field in the JSON body, not by the
                            // HTTP status. Any other code fails with response.message.
                            if (response.code == 200) {
                                continuation.resume(response)
                            } else {
                                logBx("请求失败，Response： $text")
                                continuation.resumeWithException(Exception(response.message))
                            }
                        }
                    } catch (e: Exception) {
                        logEx("HTTP请求异常： $e")
                        e.printStackTrace()
                        continuation.resumeWithException(e)
                    } finally {
                        connection?.disconnect()
                    }
                }
            }
        }
        result.onSuccess { resultRun ->
            logBx("查询3rd访问信息成功.")
            if (resultRun != null) {
                // Sorting by id makes the lowest id first in every saved list, and that is the
                // entry the getters return.
                val authInfoResultList = resultRun.data.sortedBy { it.id }
                // Only the requested category is cleared. A function value outside ECG, GLU, MOOD
                // and ALL clears nothing.
                if (function.isNullOrEmpty() || function.equals("ALL", true)){
                    LocalSave.ecgAuthInfo.clear()
                    LocalSave.gluAuthInfo.clear()
                    LocalSave.moodAuthInfo.clear()
                }else if (function.equals("ECG", true)){
                    LocalSave.ecgAuthInfo.clear()
                }else if (function.equals("GLU", true)){
                    LocalSave.gluAuthInfo.clear()
                }else if (function.equals("MOOD", true)){
                    LocalSave.moodAuthInfo.clear()
                }
                val ecgList = mutableListOf<The3rdAuthInfo>()
                val gluList = mutableListOf<The3rdAuthInfo>()
                val moodList = mutableListOf<The3rdAuthInfo>()
                authInfoResultList.forEach {
                    // Null text fields become empty strings. data_bits and data_offset are
                    // converted with toInt(), and become 0 when null.
                    val authInfo = The3rdAuthInfo(
                        it.function ?: "",
                        it.supplier_id ?: "",
                        it.service_url ?: "",
                        it.service_port ?: "",
                        it.auth_key ?: "",
                        it.auth_key_secret ?: "",
                        it.expire_time ?: "",
                        it.update_time ?: "",
                        it.remote_service_url ?: "",
                        it.application_id ?: "",
                        it.model_no ?: "",
                        it.model_id ?: "",
                        it.model_name ?: "",
                        it.data_bits?.toInt() ?: 0,
                        it.data_offset?.toInt() ?: 0,
                    )
                    // Records whose function is not ECG, GLU or MOOD are dropped.
                    when {
                        it.function.equals("ECG", true) -> {
                            ecgList.add(authInfo)
                        }
                        it.function.equals("GLU", true) -> {
                            gluList.add(authInfo)
                        }
                        it.function.equals("MOOD", true) -> {
                            moodList.add(authInfo)
                        }
                    }
                }
                // A category is saved and timestamped only when the response had records for it. A
                // cleared category with no new records is not written again.
                if (ecgList.isNotEmpty()){
                    LocalSave.ecgAuthInfo = ecgList
                    LocalSave.ecgAuthInfoUpdateTime = System.currentTimeMillis()
                }
                if (gluList.isNotEmpty()){
                    LocalSave.gluAuthInfo = gluList
                    LocalSave.gluAuthInfoUpdateTime = System.currentTimeMillis()
                }
                if (moodList.isNotEmpty()){
                    LocalSave.moodAuthInfo = moodList
                    LocalSave.moodAuthInfoUpdateTime = System.currentTimeMillis()
                }
                // The overall timestamp is set on every successful response, even one with no
                // records, so the timed overload skips fetching for another full interval.
                LocalSave.the3rdAuthInfoUpdateTime = System.currentTimeMillis()
            }
        }.onFailure { e ->
            logBx("查询3rd访问信息失败： " + e.message)
        }
    }

    /**
     * 获取更新鉴权信息
     * time：发起鉴权信息获取的时间，毫秒
     * 默认为24小时更新一次
     * */
    suspend fun updateThe3rdAuthInfo(function: String? = null, time: Long) {
        logBx("第三方服务访问和鉴权信息上次更新时间：${TimeUtil.getTimeStr2(LocalSave.the3rdAuthInfoUpdateTime)}")
        // For example, a last update at 1,000,000 and time 50,000,000 gives 49,000,000, which is
        // less than 86,400,000, so the method returns without fetching.
        if (time - LocalSave.the3rdAuthInfoUpdateTime < this.updateInterval){
            return
        }
        // The fetch is wrapped in runIo and awaited, so this call suspends until the request and
        // its cache writes have finished.
        runIo {
            updateThe3rdAuthInfo(function)
        }.await()
    }

}
