/*
 * Builds a TLS socket factory and the X509 trust manager it uses, from whatever trustStore holds
 * when it is called, so setting the store later changes only factories made afterwards. A null
 * store makes TrustManagerFactory fall back to the platform's default trust store.
 */
package com.obdevex.ringsdk.ssl

import java.security.KeyStore
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager

/**
 * SSL 参数: HTTPS 请求使用的 socket factory, 证书由系统信任库校验
 */
object HttpSslManager {

    class SSLParams(val sSLSocketFactory: SSLSocketFactory, val trustManager: X509TrustManager)

    /** 信任库: 设置后只信任其中的证书(如本机服务器的自签名证书); null 使用系统信任库 */
    @Volatile var trustStore: KeyStore? = null

    fun getSslSocketFactory(): SSLParams {
        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(trustStore)
        // first() throws NoSuchElementException if the factory yields no X509TrustManager.
        val trustManager = tmf.trustManagers.filterIsInstance<X509TrustManager>().first()
        val sslContext = SSLContext.getInstance("TLS")
        // The null key managers mean no client certificate is offered, and the null random source
        // lets the JSSE provider pick its default.
        sslContext.init(null, arrayOf(trustManager), null)
        return SSLParams(sslContext.socketFactory, trustManager)
    }
}
