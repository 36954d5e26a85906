/*
 * Stand-in for the machines the SDK's HTTPS servers run on (OTA query, activation, third-party auth, device
 * authority, emotion analysis): one JDK HttpsServer on the loopback address (127.0.0.1, ephemeral port) with a
 * self-signed certificate made at start-up, handing each request to the stand-in of the server it is meant for
 * (by path, and on /oms by the request's cmd). The SDK is pointed here with Constant.SERVER_BASE_URL = base and
 * told to trust it with HttpSslManager.trustStore = trustStore.
 */
package standin.servers

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.Signature
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

/** One server: the requests it received (JSON bodies, oldest first) and its answer to a request. */
abstract class StandInServer {
    val received = CopyOnWriteArrayList<Map<String, Any?>>()
    abstract fun answer(request: Map<String, Any?>): Answer

    protected fun ok(data: Any?) = Answer(200, mapOf("code" to 200, "message" to "success", "data" to data))
    protected fun refuse(code: Int, message: String) = Answer(200, mapOf("code" to code, "message" to message, "data" to null))
}

/** An HTTP status and the JSON body sent with it. */
data class Answer(val status: Int, val body: Any?)

class StandInServers private constructor() {
    private val loopback = InetAddress.getByAddress(byteArrayOf(127, 0, 0, 1))
    private val http = HttpsServer.create(InetSocketAddress(loopback, 0), 0)
    val base = "https://127.0.0.1:${http.address.port}/"
    val trustStore: KeyStore = KeyStore.getInstance("PKCS12").apply { load(null) }

    val ota = OtaServer()
    val activation = ActivationServer()
    val thirdPartyAuth = ThirdPartyAuthServer(base, http.address.port)
    val deviceAuthority = DeviceAuthorityServer()
    val emotion = EmotionServer(thirdPartyAuth)

    init {
        val keys = KeyPairGenerator.getInstance("EC").apply { initialize(256) }.generateKeyPair()
        val cert = selfSigned(keys)
        trustStore.setCertificateEntry("standin", cert)
        val password = "standin".toCharArray()
        val keyStore = KeyStore.getInstance("PKCS12").apply { load(null); setKeyEntry("standin", keys.private, password, arrayOf(cert)) }
        val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keyStore, password) }
        http.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keyManagers.keyManagers, null, null) })
        route("/ota") { ota }
        route("/oms") { cmd ->
            when (cmd) {
                "get3rdauthinfo" -> thirdPartyAuth
                "check_device_auth_state" -> deviceAuthority
                in ActivationServer.COMMANDS -> activation
                else -> null
            }
        }
        route("/api/v6/algoppi/emotion-calculation") { emotion }
        http.executor = Executors.newCachedThreadPool { Thread(it, "standin-servers").apply { isDaemon = true } }
        http.start()
    }

    private fun route(path: String, server: (cmd: String?) -> StandInServer?) = http.createContext(path) { exchange ->
        val answer = try {
            val text = exchange.requestBody.readBytes().decodeToString()
            val request: Map<String, Any?> = Gson().fromJson(text, object : TypeToken<Map<String, Any?>>() {}.type) ?: emptyMap()
            server(request["cmd"] as? String)?.let { it.received += request; it.answer(request) }
                ?: Answer(404, mapOf("code" to 404, "message" to "no such request"))
        } catch (e: Exception) {
            Answer(500, mapOf("code" to 500, "message" to e.toString()))
        }
        val bytes = Gson().toJson(answer.body).toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(answer.status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    /** A self-signed X.509 v3 certificate for 127.0.0.1 (common name and IP address alternative name), one day long. */
    private fun selfSigned(keys: KeyPair): X509Certificate {
        val ecdsaWithSha256 = der(0x30, bytes(0x06, 0x08, 0x2A, 0x86, 0x48, 0xCE, 0x3D, 0x04, 0x03, 0x02))
        val name = der(0x30, der(0x31, der(0x30, bytes(0x06, 0x03, 0x55, 0x04, 0x03), der(0x0C, "127.0.0.1".toByteArray()))))
        val utc = DateTimeFormatter.ofPattern("yyMMddHHmmss'Z'").withZone(ZoneOffset.UTC)
        val now = Instant.now()
        val validity = der(0x30, der(0x17, utc.format(now.minusSeconds(3600)).toByteArray()),
            der(0x17, utc.format(now.plusSeconds(86400)).toByteArray()))
        val subjectAltName = der(0x30, bytes(0x06, 0x03, 0x55, 0x1D, 0x11), der(0x04, der(0x30, der(0x87, loopback.address))))
        val tbs = der(0x30, der(0xA0, der(0x02, bytes(2))), der(0x02, bytes(1)), ecdsaWithSha256, name, validity, name,
            keys.public.encoded, der(0xA3, der(0x30, subjectAltName)))
        val signature = Signature.getInstance("SHA256withECDSA").run { initSign(keys.private); update(tbs); sign() }
        val cert = der(0x30, tbs, ecdsaWithSha256, der(0x03, bytes(0) + signature))
        return CertificateFactory.getInstance("X.509").generateCertificate(cert.inputStream()) as X509Certificate
    }

    /** One DER element: tag, length, content. */
    private fun der(tag: Int, vararg content: ByteArray): ByteArray {
        val body = content.reduce { a, b -> a + b }
        val n = body.size
        val length = when {
            n < 0x80 -> bytes(n)
            n < 0x100 -> bytes(0x81, n)
            else -> bytes(0x82, n shr 8, n and 0xFF)
        }
        return bytes(tag) + length + body
    }

    private fun bytes(vararg b: Int) = ByteArray(b.size) { b[it].toByte() }

    companion object {
        /** The machine's servers: started once per process, as the SDK's stored auth records outlive one host. */
        val shared by lazy { StandInServers() }
    }
}
