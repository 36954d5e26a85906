/*
 * Sends a ring's PPI measurements to a remote emotion-calculation service over HTTPS and turns the
 * reply into one emotion record per returned item. A single suspending call builds a JSON body
 * from the PPI list and the first stored mood credential, posts it, and maps each returned item
 * through MoodAlgorithm into an EmotionModel. The result is wrapped in EmotionBaseModel. A non-200
 * status or a caught exception gives a model with a message, a code and null data. A reply without
 * data is thrown to the caller as an exception. If TIME_OUT runs out first, the call returns null.
 */
package com.obdevex.ringsdk.emotion

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.be.getCurrentMac
import com.obdevex.ringsdk.bean.EmotionBase
import com.obdevex.ringsdk.bean.EmotionBaseModel
import com.obdevex.ringsdk.bean.EmotionModel
import com.obdevex.ringsdk.bean.data.PpiMeasureDataUpmoodRequestBean
import com.obdevex.ringsdk.ext.cleanDay
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ext.toDataString
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.obdevex.ringsdk.util.TimeUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withTimeoutOrNull
import java.net.URL
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLSession
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

object EmotionHttp {

    /**
     * Milliseconds; used as the coroutine timeout and, converted to Int, as the socket connect and
     * read timeouts.
     */
    const val TIME_OUT = 15_000L


    /**
     * The map below is built before the try block, so an empty LocalSave.moodAuthInfo throws
     * IndexOutOfBoundsException to the caller instead of becoming a code -1 model.
     */
    suspend fun requestEmotionApi_Upmood(ppiMeasureList: List<PpiMeasureDataUpmoodRequestBean>): EmotionBaseModel? {
        // Fetched before the connection opens; its sSLSocketFactory is installed on the connection
        // below.
        val httpsParams = HttpSslManager.getSslSocketFactory()
        val result = withTimeoutOrNull(TIME_OUT) {
            // The request runs synchronously inside this block on the calling thread, and each
            // branch below ends by resuming cont.
            suspendCancellableCoroutine<EmotionBaseModel> { cont ->
                val postDataParams = mapOf(
                    "mac_id" to getCurrentMac(),
                    "api_key" to LocalSave.moodAuthInfo[0].authKey,
                    "type" to "jsonFile",    // 请求的数据类型
                    "ppi" to Gson().toJson(
                        ppiMeasureList,
                        object : TypeToken<List<PpiMeasureDataUpmoodRequestBean>>() {}.type
                    ),
                    "with_fft" to "0",
                    "with_nc" to "0",
                    "with_stacking" to "0",
                )
                // Declared outside the try block so that finally can disconnect whatever
                // connection was opened.
                var urlConnection: HttpsURLConnection? = null
                try {
                    val serviceUrl = LocalSave.moodAuthInfo[0].serviceUrl
                    // The path is appended directly, so serviceUrl must end with a slash for the
                    // joined URL to be valid.
                    val url =
                        URL(
                            "${serviceUrl}api/v6/algoppi/emotion-calculation"
                        )
                    urlConnection = (url.openConnection() as HttpsURLConnection).apply {
                        sslSocketFactory = httpsParams.sSLSocketFactory

                        // A host is accepted only if it matches one of the allowed hosts, ignoring
                        // case, and also passes the platform default verifier. The allowed hosts
                        // are the fixed entry and, when Constant.SERVER_BASE_URL is set, that
                        // URL's host.
                        hostnameVerifier = object : HostnameVerifier {
                            override fun verify(hostname: String?, session: SSLSession?): Boolean {
                                logBx("hostname $hostname")
                                logBx("session $session")
                                val list = listOf(
                                    "devops.upmood.com"
                                ) + listOfNotNull(Constant.SERVER_BASE_URL?.let { URL(it).host })
                                return list.any { hostname.equals(it, true) } &&
                                    HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
                            }
                        }

                        requestMethod = "POST"
                        connectTimeout = TIME_OUT.toInt()
                        readTimeout = TIME_OUT.toInt()
                        useCaches = false

                        setRequestProperty("Content-Type", "application/json")
                        setRequestProperty("charset", "UTF-8")
                        setRequestProperty("Accept", "application/json")
                        doOutput = true
                        connect()
                    }
                    val os = urlConnection.outputStream
                    logBx("请求情绪分析 REST API.")
                    // The map is serialized as one flat JSON object, so the ppi field holds the
                    // PPI list as a JSON string rather than as a nested array.
                    Gson().toJson(postDataParams, object : TypeToken<Map<String, String>>() {}.type)
                        .toByteArray().let { os.write(it) }
                    os.close()

                    // Reading responseCode finishes sending the request and blocks until the
                    // server replies or readTimeout expires.
                    logBx("请求结果: code ${urlConnection.responseCode}, message: ${(urlConnection.responseMessage ?: urlConnection)}")
                    // Any status other than 200, including other 2xx codes, resolves with null
                    // data instead of throwing.
                    if (urlConnection.responseCode != HttpsURLConnection.HTTP_OK) {
                        logBx("请求情绪分析接口返回非200，code=${urlConnection.responseCode}")
                        cont.resume(
                            EmotionBaseModel(
                                urlConnection.responseMessage,
                                urlConnection.responseCode,
                                null
                            )
                        )
                        return@suspendCancellableCoroutine
                    }
                    logBx("请求情绪分析接口返回成功，code=${urlConnection.responseCode}")

                    urlConnection.inputStream.bufferedReader().use {
                        val res = it.readText()
                        logBx("请求response: $res")
                        val data = Gson().fromJson(res, object : TypeToken<EmotionBase>() {}.type) as EmotionBase?

                        // 轉換EmotionAlgoResult
                        if (data == null || data.data == null) {
                            logBx("请求无情绪结果返回")
                            // resumeWithException makes this exception propagate out of
                            // withTimeoutOrNull to the caller, unlike the catch block below, which
                            // converts errors into a code -1 model.
                            cont.resumeWithException(IllegalStateException("No emotion data in response"))
                        }else{
                            val emotionModelList = ArrayList<EmotionModel>()

                            val emotionArray = data.data
                            if (emotionArray != null) {
                                for (one in emotionArray) {
                                    // Each item's timestamp is converted to epoch milliseconds;
                                    // cleanDay then derives dateStr from that value.
                                    val time = TimeUtil.getTimeInMillis2(one.timestamp)
                                    val stression = one.stress_level      // 压力
                                    val stressLabel = one.stress_label
                                    val feeling = one.valence_level      // 情绪
                                    val mood = one.emotion_label  // 情绪标签

                                    // The mapped valence is stored as feeling and is also fed,
                                    // together with the raw stress level rather than the mapped
                                    // one, into the fatigue calculation.
                                    val feelingValue = MoodAlgorithm.UpmoodValenceMap(feeling)
                                    val stressValue = MoodAlgorithm.UpmoodStressMap(stression)
                                    val moodValue = MoodAlgorithm.emotionLabel2EmotionLevel(mood)
                                    val fatigueValue = MoodAlgorithm.calcuFatigue(stression, feelingValue)//疲劳值
                                    MoodAlgorithm.fatigue2FatigueLevel(fatigueValue)

                                    val emotion = EmotionModel(
                                        deviceMac = getCurrentMac(),
                                        time = time,
                                        dateStr = cleanDay(time),
                                        stress = stressValue,
                                        feeling = feelingValue,
                                        mood = moodValue,
                                        fatigueValue = fatigueValue
                                    )

                                    logBx(this@withTimeoutOrNull, "生成Mood对象, 测量时间=${time.toDataString("yyyy-MM-dd HH:mm:ss")}, emotion=${Gson().toJson(emotion, object : TypeToken<EmotionModel>() {}.type)}")
                                    emotionModelList.add(emotion)
                                }
                            }

                            // If the reply holds an empty data array, the caller gets code 200
                            // with an empty list.
                            cont.resume(EmotionBaseModel(result = urlConnection.responseMessage, code = urlConnection.responseCode, data = emotionModelList))
                        }
                    }
                } catch (e: Throwable) {
                    logEx("请求情绪分析接口（emotion-calculation）异常 $e")
                    e.printStackTrace()
                    // Message and cause are concatenated as text, so an exception without a cause
                    // ends in the literal "null".
                    cont.resume(EmotionBaseModel("${e.message}${e.cause}", -1, null))
                } finally {
                    // Runs after every branch, including the successful resume and the exception
                    // branch.
                    urlConnection?.disconnect()
                }
            }
        }
        // Null only when TIME_OUT elapsed before cont was resumed.
        return result
    }
}
