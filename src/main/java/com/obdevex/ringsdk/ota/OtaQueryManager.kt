/*
 * Asks a remote OTA server which firmware update packages exist for a device and turns the answer
 * into a DeviceOtaInfo. queryOtaInfo builds the request fields from FirmwareParams and the current
 * device id, then calls requestOta under a timeout. requestOta adds app and phone details, posts
 * everything as JSON over HTTPS and resumes with the parsed result only when the body's code is
 * 200. A failure, timeout or non-200 code is logged and leaves the returned DeviceOtaInfo in its
 * default state, so the caller gets an object back rather than an exception.
 */
package com.obdevex.ringsdk.ota

import com.obdevex.ringsdk.Constant
import com.obdevex.ringsdk.be.currentMac
import com.obdevex.ringsdk.bean.BaseResult
import com.obdevex.ringsdk.bean.DeviceOtaHttpResp
import com.obdevex.ringsdk.bean.DeviceOtaInfo
import com.obdevex.ringsdk.bean.FirmwareParams
import com.obdevex.ringsdk.bean.OtaPackage
import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import com.obdevex.ringsdk.ext.logEx
import com.obdevex.ringsdk.ssl.HttpSslManager
import com.obdevex.ringsdk.util.AppSystemUtil
import com.obdevex.ringsdk.util.HttpUtil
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

internal object OtaQueryManager {

  /**
   * Returns a DeviceOtaInfo whose upgradable flag and package list are filled only when the server
   * answers in time with code 200; otherwise it is returned untouched.
   */
  suspend fun queryOtaInfo(deviceParams: FirmwareParams): DeviceOtaInfo {
    val requestParams = mapOf<String, Any?>(
      "cmd" to "getwatchupdateotapacks",
      "sysplatform" to deviceParams.platform,
      "cusbrandname" to deviceParams.brandName,
      "modelname" to deviceParams.modelName,
      "version" to deviceParams.fwmVersion,
      "resversion" to deviceParams.resVersion,
      "productsn" to deviceParams.productSn,
      "batterycode" to deviceParams.batteryCode,
      "bak" to deviceParams.reserved,
      "deviceid" to currentMac
    )
    val deviceOtaInfo = DeviceOtaInfo()
    kotlin.runCatching {
      // A timeout makes this block yield null instead of throwing, so onSuccess still runs,
      // receives null and skips filling the result.
      withTimeoutOrNull(HttpUtil.TIMEOUT.toLong()) {
        requestOta(
          (Constant.SERVER_BASE_URL ?: "https://ota.example:8182/") + "ota?type=app",
          requestParams.toMutableMap(),
          HttpSslManager.getSslSocketFactory()
        )
      }
    }.onSuccess {
      logBx("查询设备OTA信息成功  $it")
      if (it != null) {
        //newotapacknum为0表示没有更新包。
        deviceOtaInfo.upgradable = if (it.data.newotapacknum > 0) 1 else 0
        // Each server package is copied field by field into an OtaPackage and appended in server
        // order; a null otapacks list adds nothing.
        it.data.otapacks?.forEach { otaPack ->
          val otaPackage = OtaPackage()
          otaPackage.also { pack ->
            pack.packname = otaPack.packname
            pack.platform = otaPack.sysplatform
            pack.modelName = otaPack.modelname
            pack.version = otaPack.version
            pack.desc_cn = otaPack.desc_cn
            pack.desc_en = otaPack.desc_en
            pack.type = otaPack.type
            pack.updatemode = otaPack.updatemode
            pack.downurl = otaPack.downloadurl
            pack.packsize = otaPack.packsize
            pack.publishtime = otaPack.publishtime
          }
          deviceOtaInfo.otaPackageList.add(otaPackage)
          this@OtaQueryManager.logBx("第1个OTA升级包信息=$otaPackage")
        }
      }
    }.onFailure {
      logBx("查询设备OTA信息失败  ${it.message}")
    }
    return deviceOtaInfo
  }


  /**
   * Sends a POST with a JSON body when map is non-null, otherwise a GET. Any exception, or a body
   * code other than 200, resumes the caller with an exception.
   */
  private suspend fun requestOta(
    host: String,
    map: MutableMap<String, Any?>?,
    params: HttpSslManager.SSLParams
  ): BaseResult<DeviceOtaHttpResp> {
    return suspendCancellableCoroutine { continuation ->
      var connection: HttpsURLConnection? = null
      try {
        logBx("请求URL： $host")
        val requestMapTypeToken = object : TypeToken<Map<String, Any?>>() {}.type
        logBx("请求参数： ${Gson().toJson(map, requestMapTypeToken)}")
        val url = URL(host)
        connection = url.openConnection() as HttpsURLConnection
        connection.sslSocketFactory = params.sSLSocketFactory
        // Hostname checking defers to the platform default verifier, while the socket factory
        // comes from the supplied SSLParams.
        connection.hostnameVerifier = HostnameVerifier { hostname, session ->
          HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)
        }
        connection.requestMethod = if (map != null) "POST" else "GET"
        connection.connectTimeout = HttpUtil.TIMEOUT
        connection.readTimeout = HttpUtil.TIMEOUT
        connection.useCaches = false
        connection.setRequestProperty("Content-Type", "application/json")
        connection.setRequestProperty("charset", "UTF-8")
        connection.setRequestProperty("Accept", "application/json")
        connection.setRequestProperty("platform", "Android")
        connection.doOutput = true
        connection.connect()
        logBx("连接成功")

        // These app and phone fields are added to the caller's map just before it is serialised,
        // so they go into the request body.
        if (map != null) {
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

          val outputStream = connection.outputStream
          val jsonString =
            Gson().toJson(map, object : TypeToken<Map<String, String?>>() {}.type).also { map ->
              logBx("请求Body： $map")
            }.toByteArray()
          outputStream.write(jsonString)
          outputStream.close()
        }
        // For HTTP error statuses, reading inputStream throws an IOException, so such responses
        // end up in the catch block rather than in the code check below.
        val resultCode = connection.responseCode
        logBx("请求结果Code： $resultCode")
        val reader = BufferedReader(InputStreamReader(connection.inputStream, "UTF-8"))
        reader.use {
          val response = it.readText()
          val result: BaseResult<DeviceOtaHttpResp> = Gson().fromJson(
            response,
            object : TypeToken<BaseResult<DeviceOtaHttpResp>>() {}.type
          )
          // This code is a field in the JSON body, separate from the HTTP status read above.
          if (result.code == 200) {
            continuation.resume(result)
          } else {
            logBx("请求失败，Response： $response")
            continuation.resumeWithException(Exception(result.message))
          }
        }
      } catch (e: Exception) {
        logEx("HTTP请求异常： $e")
        e.printStackTrace()
        continuation.resumeWithException(e)
      } finally {
        // Runs after the coroutine has been resumed, on both success and failure, so the
        // connection is released either way.
        connection?.disconnect()
      }
    }
  }

}
