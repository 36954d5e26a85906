/*
 * Sends a stored PPG upload request again over a raw TCP socket to the configured glucose service
 * and maps the reply to an UploadPPG. The request goes out as a 4-byte length followed by its
 * bytes, and replies are then read in a loop. A status error_code of AUTH_0011 makes it send a
 * token refresh command on the same socket. The next reply carrying a token is saved to LocalSave
 * and used to resend the original request. Any other error code or I/O failure ends the call with
 * an exception, and the whole exchange is bounded by a 10 second timeout.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.UploadPPG
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull

/**
 * 重新上传数据
 */
suspend fun retryUploadPpg(requestJsonString:String):UploadPPG {
    // Host and port come from the shared gluModel; a non-numeric port makes toInt throw before any
    // socket is opened, outside the catch below.
    val serviceUrl = BleBloodGluDataUtil.gluModel.serviceUrl
    val servicePort = BleBloodGluDataUtil.gluModel.servicePort.toInt()
    // When the 10 second limit yields null, the elvis at the end turns that into an IOException.
    return withTimeoutOrNull(10*1000L){
    withContext(Dispatchers.IO) {
     suspendCancellableCoroutine<UploadPPG> { cont->
        var requestData = requestJsonString
        var refreshTokenFlag = false
        try {

            Socket(serviceUrl, servicePort).use { socket ->
                cont.invokeOnCancellation { socket.close() }
                // Each single read also fails after 10 seconds with a SocketTimeoutException,
                // which lands in the catch below.
                socket.soTimeout = 10*1000
                socket.keepAlive = true
                logBx("socket connect success")
                val writer = DataOutputStream(socket.getOutputStream())
                val reader = DataInputStream(socket.getInputStream())
                // Outgoing frames are a big-endian 4-byte byte count followed by the UTF-8 bytes,
                // so a two-byte ASCII request is sent as 00 00 00 02 and then its two bytes.
                writer.writeInt(requestData.toByteArray().size)
                writer.write(requestData.toByteArray())
                writer.flush()
                //向服务器写完了数据
                logBx("向服务器写完了数据")
                while (true){
                    logBx("read data")

                    // Replies use DataInputStream's UTF format, a 2-byte length prefix then
                    // modified UTF-8, and an empty reply is skipped while the loop waits for the
                    // next one.
                    var value = reader.readUTF()
                    logBx("response $value")
                    if (value.isNotEmpty()) {
                        val element: JsonElement = JsonParser().parse(value)
                        // A reply that parses as JSON but is not an object is mapped straight to
                        // UploadPPG.
                        if (!element.isJsonObject) {
                            cont.resume(Gson().fromJson<UploadPPG>(value, object : TypeToken<UploadPPG>() {}.type))
                            break
                        } else {
                            // getAsJsonObject throws when status exists but is not an object, and
                            // that case is treated as having no status.
                            val statusObject: JsonObject? = try {
                                element.asJsonObject.getAsJsonObject("status")
                            } catch (e: Exception) {
                                null
                            }
                            val refreshToken: String? = element.asJsonObject.get("token")?.asString
                            logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "<present>" else "null"}")
                            //判定是否token是否过期
                            if (statusObject?.get("error_code") != null) {
                                val errorCode = statusObject.get("error_code").asString
                                val errorMsg = statusObject.get("message")?.asString

                                // The flag marks that the next reply carrying a token answers this
                                // refresh command.
                                if (errorCode == "AUTH_0011") {
                                    refreshTokenFlag = true
                                    logBx("token过期 ->>>>>>>>>>>")
                                    var map: MutableMap<String, String> = mutableMapOf()
                                    map["cmd"] = "actxgetRefreshUserToken"
                                    map["url"] = BleBloodGluDataUtil.gluModel.remoteServiceUrl
                                    map["applicationid"] = BleBloodGluDataUtil.gluModel.applicationId
                                    map["key"] = BleBloodGluDataUtil.gluModel.authKey
                                    map["secret"] = BleBloodGluDataUtil.gluModel.authKeySecret
                                    map["userID"] = LocalSave.gluUserId.toString()
                                    val jsonString = Gson().toJson(map, object : TypeToken<MutableMap<String, String>>() {}.type)
                                    writer.writeInt(jsonString.toByteArray().size)
                                    val value = Gson().toJson(map, object : TypeToken<MutableMap<String, String>>() {}.type)
                                    writer.write(value.toByteArray())
                                    writer.flush()
                                    continue
                                } else {
                                    // Other error codes abort through the catch, using the message
                                    // if present and otherwise the code itself.
                                    throw IllegalArgumentException(errorMsg ?: errorCode)
                                }
                            }
                            // A token is only taken as new after a refresh was requested;
                            // otherwise a reply with a token falls through to normal parsing.
                            if (refreshToken != null && refreshTokenFlag) {
                                logBx(">>>>>>>>>>>refreshToken")
                                LocalSave.gluToken = refreshToken
                                refreshTokenFlag = false
                                //重新请求
                                val element: JsonElement = JsonParser().parse(requestData)
                                // The request is resent only if it is a JSON object, and
                                // requestData keeps the new jwtusertoken for any later refresh in
                                // this loop.
                                if (element.isJsonObject) {
                                    element.asJsonObject.remove("jwtusertoken")
                                    element.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                    val jsonObject = element.asJsonObject
                                    val jsonString1 = Gson().toJson(jsonObject, object : TypeToken<JsonObject>() {}.type)
                                    requestData = jsonString1
                                    logBx("刷新token重新请求")
                                    writer.writeInt(requestData.toByteArray().size)
                                    writer.write(requestData.toByteArray())
                                    writer.flush()
                                }
                                continue
                            }
                        }
                        // An object with no error code and no pending refresh is the final result.
                        cont.resume(Gson().fromJson<UploadPPG>(value, object : TypeToken<UploadPPG>() {}.type))
                        break
                    } else {
                        continue
                    }
                }

            }

        } catch (e: Exception) {
            logBx("socket error $e")
            // Cancelling with the caught exception ends the suspension with it as the cause, so no
            // result is returned.
            cont.cancel(e)
        } finally {
            // Logged on every exit; the socket itself is closed by use.
            logBx("close socket")
        }
    }
    }
    } ?: throw IOException("Socket request timeout")
}
