/*
 * Runs one blocking HTTPS request inside a suspendCancellableCoroutine and parses the JSON reply
 * into a BaseResult<T>. request chooses GET or POST depending on whether a parameter map is given.
 * It installs the socket factory from HttpSslManager and a host-restricted verifier, and appends
 * shared app and device fields to a POST body before reading the whole response. The caller gets
 * the parsed result when its code field is 200, an exception otherwise, or null if the
 * withTimeoutOrNull limit runs out first.
 */
package com.obdevex.ringsdk.util

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull

object HttpUtil {

    /**
     * Default limit in milliseconds (30 000), used for the coroutine timeout and for the connect
     * and read timeouts; since it is a mutable var, changing it affects every later call that
     * omits timeout.
     */
    var TIMEOUT = 30 * 1000

    /**
     * Inline and reified so that T is a concrete type at each call site, which lets the TypeToken
     * below hand Gson the full BaseResult<T> type.
     */
    suspend inline fun <reified T> request(host: String, paramsMap: MutableMap<String, Any>? = null, timeout: Int = TIMEOUT): BaseResult<T>? {

        val sslSocketFactory = HttpSslManager.getSslSocketFactory()
        return withTimeoutOrNull(timeout.toLong()) {
            suspendCancellableCoroutine<BaseResult<T>> { continuation ->
                var connection: HttpsURLConnection? = null
                try {
                    logBx("请求URL： $host")
                    val paramsStr = Gson().toJson(paramsMap, object : TypeToken<Map<String, Any?>>() {}.type)
                    logBx("请求参数： $paramsStr")

                    val url = URL(host)
                    connection = url.openConnection() as HttpsURLConnection

                    connection.sslSocketFactory = sslSocketFactory.sSLSocketFactory

                    // Only the listed hosts are accepted
                    connection.hostnameVerifier = HostnameVerifier { hostname, session ->
                        listOf("api.acme.example").any { hostname.equals(it, ignoreCase = true) } &&
                            HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                    }

                    // A null map means GET with no body; any map, even an empty one, means POST
                    // with doOutput enabled.
                    connection.requestMethod = if (paramsMap == null) "GET" else "POST"
                    // The same millisecond value bounds both connecting and reading; exceeding
                    // either throws, and the catch turns that into a failed continuation.
                    connection.connectTimeout = timeout
                    connection.readTimeout = timeout
                    connection.useCaches = false
                    connection.setRequestProperty("Content-Type", "application/json")
                    connection.setRequestProperty("charset", "UTF-8")
                    connection.setRequestProperty("Accept", "application/json")
                    connection.setRequestProperty("platform", "Android")
                    connection.doOutput = paramsMap != null

                    connection.connect()
                    logBx("连接成功")

                    // 添加公共字段
                    paramsMap?.run {
                        // These puts go into the caller's own map, so the map keeps the added keys
                        // after the call, and any same-named keys the caller set are overwritten.
                        put("appversion", LocalSave.appVersion)
                        put("appversionCode", LocalSave.appVersion)
                        put("appname", LocalSave.appName)
                        put("appchannel", LocalSave.appName)
                        put("pubchannel", "unknow")
                        put("systype", "2")

                        put("phone_mfr", AppSystemUtil.manufacturer)
                        put("osversion", AppSystemUtil.androidVersion)
                        put("country", AppSystemUtil.country)
                        put("language", AppSystemUtil.language)

                        val outputStream = connection.outputStream
                        logBx("请求Body： ${Gson().toJson(this, object : TypeToken<Map<String, Any?>>() {}.type)}")
                        outputStream.write(Gson().toJson(this, object : TypeToken<Map<String, Any?>>() {}.type).toByteArray(Charsets.UTF_8))
                        // Closing the stream finishes the body before responseCode is read.
                        outputStream.close()
                    }

                    val respCode = connection.responseCode
                    logBx("请求结果Code： $respCode")

                    // 读取响应
                    BufferedReader(InputStreamReader(connection.inputStream, Charsets.UTF_8)).use {
                        val resultStr = it.readText()
                        val response: BaseResult<T> = Gson().fromJson(resultStr, object : TypeToken<BaseResult<T>>() {}.type)
                        // Success is judged by the code field in the JSON body, not by the HTTP
                        // status; any other code fails with the body's message.
                        if (response.code == 200) {
                            continuation.resume(response)
                        } else {
                            logBx("请求失败，Response： $resultStr")
                            continuation.resumeWithException(Exception(response.message))
                        }
                    }
                } catch (e: Exception) {
                    logEx("HTTP请求异常： $e")
                    e.printStackTrace()
                    // Connection, write, read and parse failures all land here and reach the
                    // suspended caller through the continuation.
                    continuation.resumeWithException(e)
                } finally {
                    // Runs after the continuation has been resumed, on both the success and the
                    // failure path.
                    connection?.disconnect()
                }
            }
        }
    }
}
