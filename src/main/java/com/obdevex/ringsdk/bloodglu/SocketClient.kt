/*
 * Sends one JSON request to a TCP server and decodes the reply into the caller's reified type,
 * refreshing an expired token on the same connection. The exchange runs on the IO dispatcher
 * inside an overall ten-second timeout. Requests are written with a length prefix, and each reply
 * is read with readUTF. When the server reports an expired token, a refresh command is sent. The
 * new token is then saved to LocalSave and written into the original request's jwtusertoken field,
 * and the request is resent before the final reply is parsed. Any failure closes the socket and
 * ends the call with an exception.
 */
package com.obdevex.ringsdk.bloodglu

import com.obdevex.ringsdk.base.LocalSave
import com.obdevex.ringsdk.ext.logBx
import com.google.gson.Gson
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

object SocketClient {

    /**
     * Serves both as the overall deadline in milliseconds and as the socket read timeout, so the
     * whole exchange, including a refresh round trip, has ten seconds in total.
     */
    const val TIMEOUT: Long = 10000
    /**
     * Only this error code starts the refresh path; any other error_code makes the request fail.
     */
    const val TOKEN_EXPIRED = "AUTH_0011"
    const val AUTH_0007 = "AUTH_0007"

    /**
     * 发起socket请求
     */

    @Throws(IOException::class)
    inline suspend fun <reified T> request(json: String, server: String, port: Int): T {
        // Kept mutable because a successful refresh rewrites the request with the new token before
        // resending it.
        var requestJsonString = json
        // Set once a refresh command has been sent, so that only the following reply carrying a
        // token is used as the new token.
        var firstRequest = false
        val timeoutResult = withTimeoutOrNull(TIMEOUT) {
            return@withTimeoutOrNull withContext(Dispatchers.IO) {
            suspendCancellableCoroutine<T> {
                var clientSocket: Socket? = null
                try {
                    clientSocket = Socket(server, port)
                    // If the timeout or the caller cancels the coroutine, closing the socket
                    // unblocks a read that is still waiting.
                    it.invokeOnCancellation { clientSocket?.close() }
                    clientSocket.soTimeout = TIMEOUT.toInt()
                    clientSocket.keepAlive = true
                    logBx("socket connect success")
                    clientSocket.use { socket ->
                        DataOutputStream(socket.getOutputStream()).use { outputStream ->
                            DataInputStream(socket.getInputStream()).use { inputStream ->
                                outputStream.writeInt(requestJsonString.toByteArray().size)
                                // With the preceding writeInt, the body follows a four-byte
                                // big-endian length prefix.
                                outputStream.write(requestJsonString.toByteArray())
                                outputStream.flush()
                                logBx("向服务器写完了数据")
                                var isReadData = true
                                while (isReadData) {
                                    logBx("read data")
                                    // readUTF expects a two-byte unsigned length followed by
                                    // modified UTF-8, so a reply is limited to 65535 encoded
                                    // bytes. A read that waits longer than soTimeout throws and
                                    // ends the request through the catch below.
                                    val result: String = inputStream.readUTF()
                                    logBx("response $result")
                                    // An empty reply is skipped, and the loop reads again.
                                    if (result.isNotEmpty()) {
                                        // Malformed JSON throws here and is handled by the catch
                                        // below.
                                        val element = JsonParser().parse(result)
                                        //处理结果
                                        if (element.isJsonObject) {
                                            // A missing status, or one that is not an object,
                                            // yields null, and the reply is then treated as having
                                            // no error.
                                            val statusObject: JsonObject? = try {
                                                element.asJsonObject.getAsJsonObject("status")
                                            } catch (e: Exception) {
                                                null
                                            }
                                            val refreshToken: String? = element.asJsonObject.get("token")?.asString
                                            logBx("statusObject $statusObject   refreshToken ${refreshToken != null}")
                                            //判断是否有错误发生
                                            if (statusObject?.get("error_code") != null) {
                                                //如果token校验失败或过期，需要根据refresh重新获取一个token给血糖测量接口
                                                val errorCode = statusObject.get("error_code").asString
                                                val errorMessage = statusObject.get("message")?.asString

                                                //判断是否是token过期，
                                                if (errorCode == TOKEN_EXPIRED) {
                                                    firstRequest = true
                                                    logBx("token过期 ->>>>>>>>>>>")
                                                    //获取refreshToken
                                                    val params = mutableMapOf<String, Any?>(
                                                        "cmd" to "actxgetRefreshUserToken",
                                                        "url" to BleBloodGluDataUtil.gluModel.remoteServiceUrl,
                                                        "applicationid" to BleBloodGluDataUtil.gluModel.applicationId,
                                                        "key" to BleBloodGluDataUtil.gluModel.authKey,
                                                        "secret" to BleBloodGluDataUtil.gluModel.authKeySecret,
                                                        "userID" to LocalSave.gluUserId
                                                    )
                                                    // The refresh command carries the glucose model's
                                                    // service URL, application id and credentials plus
                                                    // the stored user id. It is framed the same way as
                                                    // the original request.
                                                    val listjsonGlu = Gson().toJson(
                                                        params,
                                                        object : TypeToken<MutableMap<String, Any?>>() {}.type
                                                    )
                                                    outputStream.writeInt(listjsonGlu.toByteArray().size)
                                                    val requestJson = Gson().toJson(
                                                        params,
                                                        object : TypeToken<MutableMap<String, Any?>>() {}.type
                                                    )
                                                    outputStream.write(requestJson.toByteArray())
                                                    outputStream.flush()
                                                    // After the refresh command is sent, the next reply
                                                    // on the same connection is read instead of
                                                    // finishing.
                                                    continue
                                                } else {
                                                    // The server message is preferred and the error code
                                                    // is used when it is absent. The catch below then
                                                    // ends the call with this exception.
                                                    throw IllegalArgumentException(errorMessage ?: errorCode)
                                                }
                                            }

                                            //判断是否收到了refreshToken,并且首次请求
                                            else if (refreshToken != null && firstRequest) {
                                                logBx(">>>>>>>>>>>refreshToken")
                                                //保存新的token
                                                LocalSave.gluToken = refreshToken
                                                // Cleared so that any later reply containing a token
                                                // is decoded as the result rather than treated as
                                                // another refresh.
                                                firstRequest = false
                                                //拿到新的refreshToken
                                                //保留参加，获取的requestJsonStr字段保留原来的参数，在jwtusertoken添加新的token
                                                val tmpElement = JsonParser().parse(requestJsonString)
                                                if (tmpElement.isJsonObject) {
                                                    tmpElement.asJsonObject.remove("jwtusertoken")
                                                    tmpElement.asJsonObject.addProperty("jwtusertoken", refreshToken)
                                                    requestJsonString = Gson().toJson(
                                                        tmpElement.asJsonObject,
                                                        object : TypeToken<JsonObject>() {}.type
                                                    )
                                                    logBx("刷新token重新请求")
                                                    outputStream.writeInt(requestJsonString.toByteArray().size)
                                                    outputStream.write(requestJsonString.toByteArray())
                                                    outputStream.flush()
                                                }
                                                // Goes on to read the reply to the resent request.
                                                // If the stored request was not a JSON object,
                                                // nothing is resent and the loop keeps waiting until
                                                // the timeout.
                                                continue
                                            }
                                            else { //返回结果
                                                // The whole reply text is decoded into T through a
                                                // TypeToken built from the reified type.
                                                it.resume(Gson().fromJson<T>(result, object : TypeToken<T>() {}.type))
                                            }
                                        } else {//返回结果
                                            // A reply that is not an object, such as an array or a
                                            // primitive, is decoded directly with no status check.
                                            it.resume(Gson().fromJson<T>(result, object : TypeToken<T>() {}.type))
                                        }
                                        // The loop ends after a single resume, and the use blocks
                                        // then close the streams and the socket.
                                        isReadData = false
                                    }
                                }
                            }
                        }
                    }
                } catch (e: Exception) {
                    logBx("socket error $e")
                    // This ends the suspended call with e, so the caller gets the error instead of
                    // a result.
                    it.cancel(e)

                } finally {
                    logBx("close socket")
                    // This also runs after use has already closed the socket; closing a
                    // java.net.Socket that is already closed has no effect.
                    clientSocket?.close()
                }
            }
            }
        }
        // A null result means the ten-second deadline passed before a reply was decoded, and it is
        // reported as an IOException.
        return timeoutResult ?: throw IOException("Socket request timeout")
    }
}
