package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.RiskLevel
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine

internal suspend fun socketRequest(server: String, port: Int, requestJson: String): RiskLevel =
    suspendCancellableCoroutine { continuation ->
        var requestJsonString = requestJson
        var refreshTokenFlag = false

        var socket: Socket? = null
        try {
            socket = Socket(server, port)
            socket.soTimeout = 10000 // 10秒的读取超时
            socket.keepAlive = true
            logBx("socket connect success")
            socket.use { socket ->
                DataOutputStream(socket.getOutputStream()).use { dataOutputStream ->
                    DataInputStream(socket.getInputStream()).use { dataInputStream ->
                        dataOutputStream.writeInt(requestJsonString.length)
                        dataOutputStream.write(requestJsonString.toByteArray())
                        dataOutputStream.flush()
                        logBx("向服务器写完了数据")
                        var stopFlag = false
                        while (!stopFlag) {
                            logBx("read data")
                            val response = dataInputStream.readUTF()
                            logBx("response $response")
                            if (response.isNotEmpty()) {
                                val parseReturn = JsonParser().parse(response)
                                if (parseReturn is JsonObject) {
                                    val statusObject =
                                        try {
                                            parseReturn["status"] as? JsonObject
                                        } catch (e: Exception) {
                                            null
                                        }
                                    val refreshToken = parseReturn["token"]?.asString
                                    logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "***" else null}")
                                    if (statusObject != null && statusObject["error_code"] != null) {
                                        val resultCode = statusObject["error_code"].asString
                                        val message = statusObject["message"].asString
                                        // token过期
                                        if (resultCode == "AUTH_0011") {
                                            refreshTokenFlag = true
                                            logBx("token过期 ->>>>>>>>>>>")
                                            val tokenHashMap =
                                                mutableMapOf(
                                                    "cmd" to "actxgetRefreshUserToken",
                                                    "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                    "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                    "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                    "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                    "userID" to LocalSave.gluUserId,
                                                )
                                            val tokenRequest : String = Gson().toJson(
                                                tokenHashMap, object : TypeToken<MutableMap<String, String>?>() {}.type
                                            )
                                            dataOutputStream.writeInt(tokenRequest.length)
                                            dataOutputStream.write(
                                                Gson().toJson(tokenHashMap, object : TypeToken<MutableMap<String, String>?>() {}.type).toByteArray()
                                            )
                                            dataOutputStream.flush()
                                        } else {
                                            throw IllegalArgumentException(message ?: resultCode)
                                        }
                                    }
                                    // 使用刷新的token重新请求
                                    else if (refreshToken != null && refreshTokenFlag) {
                                        logBx(">>>>>>>>>>>refreshToken")
                                        LocalSave.gluToken = refreshToken
                                        refreshTokenFlag = false
                                        val json = JsonParser().parse(requestJsonString)
                                        if (json is JsonObject) {
                                            json.asJsonObject.remove("jwtusertoken")
                                            json.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                            requestJsonString = Gson().toJson(json.asJsonObject, object : TypeToken<JsonObject>() {}.type)
                                            logBx("刷新token重新请求")
                                            dataOutputStream.writeInt(requestJsonString.length)
                                            dataOutputStream.write(requestJsonString.toByteArray())
                                            dataOutputStream.flush()
                                        }
                                    } else {
                                        stopFlag = true
                                        continuation.resume(
                                            Gson().fromJson<RiskLevel>(
                                                response,
                                                object : TypeToken<RiskLevel>() {}.type,
                                            ),
                                        )
                                    }
                                } else {
                                    stopFlag = true
                                    continuation.resume(
                                        Gson().fromJson<RiskLevel>(
                                            response,
                                            object : TypeToken<RiskLevel>() {}.type,
                                        ),
                                    )
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logBx("socket error $e")
            continuation.cancel(e)
        } finally {
            logBx("close socket")
            socket?.close()
        }
    }
