/*
 * Runs one blocking socket exchange on the IO dispatcher and exposes it as a suspending call that
 * yields the parsed UserUpdate. The request is sent once, then replies are read in a loop. An
 * empty reply reads again, and an AUTH_0011 error sends a token-refresh command. A token reply
 * that follows it stores the token, patches jwtusertoken into the shared request and resends it,
 * and any other reply ends the loop as the result. The shared refreshTokenFlag ties the refresh
 * command to the token reply. Other error codes and I/O failures cancel the continuation with that
 * exception.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.bean.UserUpdate
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.reflect.TypeToken
import java.io.DataInputStream
import java.io.DataOutputStream
import java.net.Socket
import kotlin.coroutines.resume
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

internal class UpdateBloodGluUserSocketRequest(
    private val server: String,
    private val port: Int,
    private val requestJsonString: Ref.ObjectRef<String?>,
    private val refreshTokenFlag: Ref.BooleanRef
) {

    /**
     * The block runs its blocking I/O to the end and calls resume inside it, so the caller
     * continues only after the socket is closed.
     */
    suspend operator fun invoke() = withContext(Dispatchers.IO) {
    suspendCancellableCoroutine<UserUpdate> { continuation ->
        var socket: Socket? = null
        try {
            socket = Socket(server, port)
            // Closing the socket on cancellation, such as the caller's timeout, makes a blocked
            // read throw so the loop exits.
            continuation.invokeOnCancellation { socket?.close() }
            // Each read blocks at most 10000 ms before throwing, and the catch turns that into
            // cancellation.
            socket.soTimeout = 10000
            socket.keepAlive = true
            logBx("socket connect success")

            socket.use {
                DataOutputStream(socket.getOutputStream()).use { dataOutputStream ->
                    DataInputStream(socket.getInputStream()).use { dataInputStream ->
                        dataOutputStream.writeInt(requestJsonString.element!!.toByteArray().size);
                        dataOutputStream.write(requestJsonString.element!!.toByteArray());
                        dataOutputStream.flush();
                        logBx("向服务器写完了数据");
                        // Keep reading until a final response arrives; empty replies and token refreshes read again
                        var reading = true
                        while (reading) {
                            logBx("read data")
                            // readUTF expects a 2-byte unsigned length and then modified UTF-8,
                            // unlike the 4-byte prefix used when writing.
                            val response = dataInputStream.readUTF();
                            logBx("response $response")

                            if (response.isNotEmpty()) {
                                val parser = JsonParser()
                                val element = parser.parse(response)
                                if (element.isJsonObject) {
                                    val object1 = element.asJsonObject
                                    // A status that is not a JSON object makes getAsJsonObject
                                    // throw, and the status is then treated as absent.
                                    val statusObject = try {
                                        object1.getAsJsonObject("status")
                                    } catch (e: Exception) {
                                        null
                                    }
                                    // A JSON null or non-primitive token makes asString throw,
                                    // which ends the call through the catch.
                                    val refreshToken = object1.get("token")?.asString
                                    logBx("statusObject $statusObject   refreshToken ${if (refreshToken != null) "***" else null}")

                                    // An error_code takes precedence over a token in the same
                                    // reply.
                                    if (statusObject?.get("error_code") != null) {
                                        val errorCode = statusObject.get("error_code").asString
                                        val errorMessage = statusObject.get("message")?.asString
                                        if (errorCode == "AUTH_0011"){
                                            // The flag lets the next token reply be taken as the
                                            // refresh result rather than the final response.
                                            refreshTokenFlag.element = true;
                                            logBx("token过期 ->>>>>>>>>>>")
                                            val params = mutableMapOf<String, String>(
                                                "cmd" to "actxgetRefreshUserToken",
                                                "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                "userID" to LocalSave.gluUserId.toString()
                                            )
                                            val json =
                                                Gson().toJson(params, object : TypeToken<Map<String, String>>() {}.type)
                                            dataOutputStream.writeInt(json.toByteArray().size)
                                            val json1 = Gson().toJson(params, object : TypeToken<Map<String, String>>() {}.type)
                                            dataOutputStream.write(json1.toByteArray())
                                            dataOutputStream.flush()
                                        }else{
                                            // The call fails with the server message, or with the
                                            // code itself when message is absent.
                                            throw IllegalArgumentException(errorMessage ?: errorCode)
                                        }
                                    } else if (refreshToken != null && refreshTokenFlag.element) {
                                        logBx(">>>>>>>>>>>refreshToken")
                                        LocalSave.gluToken = refreshToken
                                        refreshTokenFlag.element = false
                                        // The request is re-read from the holder, so repeated
                                        // refreshes keep patching the latest version.
                                        val requestJsonObj = JsonParser().parse(requestJsonString.element)
                                        // If the stored request is not a JSON object, nothing is
                                        // resent and the loop waits for another reply.
                                        if (requestJsonObj.isJsonObject) {
                                            requestJsonObj.asJsonObject.remove("jwtusertoken")
                                            requestJsonObj.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                            val gson = Gson()
                                            val obj1 = requestJsonObj.asJsonObject
                                            val json = gson.toJson(obj1, object : TypeToken<JsonObject>() {}.type)
                                            // Writing back into the shared holder lets the
                                            // caller's ObjectRef see the patched request.
                                            requestJsonString.element = json
                                            logBx("刷新token重新请求")
                                            dataOutputStream.writeInt(requestJsonString.element!!.toByteArray().size)
                                            dataOutputStream.write(requestJsonString.element!!.toByteArray())
                                            dataOutputStream.flush()
                                        }
                                    } else {
                                        // Clearing reading after resume stops the loop once a
                                        // final response has been delivered.
                                        continuation.resume(Gson().fromJson(response, object : TypeToken<UserUpdate>() {}.type))
                                        reading = false
                                    }
                                } else {
                                    // Non-object JSON, such as an array or a primitive, is handed
                                    // straight to Gson as the result.
                                    continuation.resume(Gson().fromJson(response, object : TypeToken<UserUpdate>() {}.type))
                                    reading = false
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            logBx("socket error $e")
            // If resume already ran, for example when closing the streams throws, this cancel has
            // no effect.
            continuation.cancel(e)
        } finally {
            logBx("close socket")
            // socket.use already closed it on normal completion, and closing again is a no-op;
            // this also covers failures before use was entered.
            socket?.close()
        }
    }
    }
}
