/*
 * Builds the SSLContext for the HTTP clients. One branch uses a trust manager that accepts every
 * server chain. The other uses the JVM's cacerts store, with the given PEM CAs added in memory.
 */
package io.alrelin.devtools.api.core.adapters

import java.io.{ByteArrayInputStream, File}
import java.nio.charset.StandardCharsets.UTF_8
import java.security.KeyStore
import java.security.cert.{CertificateFactory, X509Certificate}
import javax.net.ssl.{SSLContext, TrustManager, TrustManagerFactory, X509TrustManager}
import scala.jdk.CollectionConverters.*

/** The TLS trust of the HTTP clients of Kafka Connect and of the schema registry. */
object Tls:
  /** Trusts the JVM's CAs and the given PEM certificates, or any certificate when `trustAll`. */
  def sslContext(caPems: List[String], trustAll: Boolean): SSLContext =
    val trust: Array[TrustManager] =
      if trustAll then
        Array(new X509TrustManager:
          def checkClientTrusted(c: Array[X509Certificate], a: String): Unit = ()
          def checkServerTrusted(c: Array[X509Certificate], a: String): Unit = ()
          def getAcceptedIssuers: Array[X509Certificate]                     = Array.empty
        )
      else
        // With no password the cacerts file is loaded without an integrity check; a missing file
        // throws here.
        val store = KeyStore.getInstance(File(System.getProperty("java.home"), "lib/security/cacerts"), null: Array[Char])
        val x509  = CertificateFactory.getInstance("X.509")
        // One PEM text may hold several certificates. All are flattened and numbered in order: two
        // PEMs holding 2 and 1 certificates give the aliases ca-0, ca-1 and ca-2. The file itself
        // is never written.
        caPems.flatMap(p => x509.generateCertificates(ByteArrayInputStream(p.getBytes(UTF_8))).asScala).zipWithIndex
          .foreach((c, i) => store.setCertificateEntry(s"ca-$i", c))
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm)
        factory.init(store)
        factory.getTrustManagers
    val context = SSLContext.getInstance("TLS")
    // With null key managers and a null random source, the provider chooses its defaults.
    context.init(null, trust, null)
    context
