/*
 * Configures an OkHttpClient builder with a TLS socket factory that trusts the platform trust
 * store plus nine root certificates bundled as raw resources. The configuration is built once and
 * reused for every later builder. A server chain goes first to the system manager, then to the
 * bundled one. If both reject it, the chain is validated again by PKIX at the time ServerClock
 * reports. The same wrapped trust manager is given both to the SSLContext and to OkHttp's
 * sslSocketFactory overload.
 */
package com.daldeno.nativescreen.net

import android.content.Context
import com.daldeno.R
import java.security.KeyStore
import java.security.SecureRandom
import java.security.cert.CertPathValidator
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.PKIXParameters
import java.security.cert.TrustAnchor
import java.security.cert.X509Certificate
import java.util.Date
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManager
import javax.net.ssl.TrustManagerFactory
import javax.net.ssl.X509TrustManager
import kotlin.io.use
import okhttp3.OkHttpClient

object TlsCompat {

    @Volatile
    private var cached: SslConfig? = null

    fun apply(context: Context, builder: OkHttpClient.Builder) {
        // Double-checked locking: the outer read skips the lock after the first build, and the
        // inner read stops two racing threads from both building. The application context is
        // passed so the cached config holds no Activity.
        val ssl = cached ?: synchronized(this) {
            cached ?: buildConfig(context.applicationContext).also { cached = it }
        }
        builder.sslSocketFactory(ssl.socketFactory, ssl.trustManager)
    }

    private fun buildConfig(context: Context): SslConfig {
        val system = systemTrustManager()
        // If any bundled certificate fails to open or parse, the whole bundled set is dropped and
        // only the system store is used, instead of apply failing.
        val bundled = runCatching { bundledTrustManager(context) }.getOrNull()
        val merged = if (bundled != null) CompositeTrustManager(system, bundled) else system
        val wrapped = TimeAgnosticTrustManager(merged)
        val ctx = SSLContext.getInstance("TLS")
        // Passing null key managers means no client certificate is offered; only the wrapped
        // manager decides trust.
        ctx.init(null, arrayOf<TrustManager>(wrapped), SecureRandom())
        return SslConfig(socketFactory = ctx.socketFactory, trustManager = wrapped)
    }

    private fun systemTrustManager(): X509TrustManager {
        val factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        // A null KeyStore makes the factory use the platform's default trust store.
        factory.init(null as KeyStore?)
        return findX509TrustManager(factory)
    }

    /**
     * Array order only sets the alias index in bundledTrustManager: entry 0 becomes fk_extra_ca_0,
     * entry 1 becomes fk_extra_ca_1, and so on.
     */
    private val extraCaResources: IntArray = intArrayOf(
        R.raw.ca_isrg_root_x1,
        R.raw.ca_isrg_root_x2,
        R.raw.ca_gts_root_r1,
        R.raw.ca_gts_root_r2,
        R.raw.ca_gts_root_r3,
        R.raw.ca_gts_root_r4,
        R.raw.ca_digicert_global_root_ca,
        R.raw.ca_digicert_global_root_g2,
        R.raw.ca_globalsign_root_r3
    )

    private fun bundledTrustManager(context: Context): X509TrustManager {
        val factory = CertificateFactory.getInstance("X.509")
        val keyStore = KeyStore.getInstance(KeyStore.getDefaultType())
        // load(null) creates an empty in-memory store, which must happen before entries can be
        // set.
        keyStore.load(null)

        // use closes each stream even when parsing throws; the exception then reaches the
        // runCatching in buildConfig.
        extraCaResources.forEachIndexed { index, resId ->
            context.resources.openRawResource(resId).use { stream ->
                val cert = factory.generateCertificate(stream)
                keyStore.setCertificateEntry("fk_extra_ca_$index", cert)
            }
        }

        val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm())
        tmf.init(keyStore)
        return findX509TrustManager(tmf)
    }

    private fun findX509TrustManager(factory: TrustManagerFactory): X509TrustManager {
        // Throws IllegalStateException when no X509 manager exists. From systemTrustManager that
        // fails apply; from bundledTrustManager it is absorbed by runCatching.
        return factory.trustManagers.filterIsInstance<X509TrustManager>().firstOrNull()
            ?: error("X509TrustManager not found")
    }

    private data class SslConfig(
        val socketFactory: SSLSocketFactory,
        val trustManager: X509TrustManager
    )

    /**
     * Tries the system trust chain first, then the bundled
     * Let's Encrypt / DigiCert / GlobalSign / GTS roots.
     */
    private class CompositeTrustManager(
        private val primary: X509TrustManager,
        private val fallback: X509TrustManager
    ) : X509TrustManager {

        /**
         * Computed once at construction, so later changes in either delegate's issuers are not
         * reflected.
         */
        private val issuers: Array<X509Certificate> =
            mergeIssuers(primary.acceptedIssuers, fallback.acceptedIssuers)

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            runWithFallback(
                { primary.checkClientTrusted(chain, authType) },
                { fallback.checkClientTrusted(chain, authType) }
            )
        }

        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            runWithFallback(
                { primary.checkServerTrusted(chain, authType) },
                { fallback.checkServerTrusted(chain, authType) }
            )
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = issuers

        /**
         * Only CertificateException triggers the fallback; any other exception from the primary
         * propagates unchanged. When both fail, the fallback's exception is thrown with the
         * primary's attached as suppressed.
         */
        private inline fun runWithFallback(primaryCheck: () -> Unit, fallbackCheck: () -> Unit) {
            try {
                primaryCheck()
            } catch (first: CertificateException) {
                try {
                    fallbackCheck()
                } catch (second: CertificateException) {
                    second.addSuppressed(first)
                    throw second
                }
            }
        }

        private fun mergeIssuers(
            first: Array<X509Certificate>,
            second: Array<X509Certificate>
        ): Array<X509Certificate> {
            // Certificates are deduplicated by subject name plus hex serial, and the first
            // occurrence wins. A bundled root already in the system store therefore appears once,
            // in its system position.
            val seen = HashSet<String>(first.size + second.size)
            val merged = ArrayList<X509Certificate>(first.size + second.size)
            for (cert in first) {
                val key = "${cert.subjectX500Principal.name}|${cert.serialNumber.toString(16)}"
                if (seen.add(key)) merged.add(cert)
            }
            for (cert in second) {
                val key = "${cert.subjectX500Principal.name}|${cert.serialNumber.toString(16)}"
                if (seen.add(key)) merged.add(cert)
            }
            return merged.toTypedArray()
        }
    }

    /**
     * When the delegate rejects a server chain, validates the certificate path
     * again at the device clock as corrected by the last HTTPS Date
     * ([ServerClock]), so a chain outside its validity is still refused.
     */
    private class TimeAgnosticTrustManager(
        private val delegate: X509TrustManager
    ) : X509TrustManager {

        override fun checkClientTrusted(chain: Array<out X509Certificate>, authType: String) {
            delegate.checkClientTrusted(chain, authType)
        }

        /**
         * Client checks pass straight through; only a rejected server chain gets the second
         * validation.
         */
        override fun checkServerTrusted(chain: Array<out X509Certificate>, authType: String) {
            try {
                delegate.checkServerTrusted(chain, authType)
            } catch (e: CertificateException) {
                try {
                    validateIgnoringWallClock(chain)
                } catch (inner: Throwable) {
                    // Any failure of the retry, including non-certificate errors, is attached to
                    // the original rejection, which is what the caller receives.
                    e.addSuppressed(inner)
                    throw e
                }
            }
        }

        override fun getAcceptedIssuers(): Array<X509Certificate> = delegate.acceptedIssuers

        private fun validateIgnoringWallClock(chain: Array<out X509Certificate>) {
            if (chain.isEmpty()) {
                throw CertificateException("Empty server certificate chain")
            }

            // Anchors come from the merged issuer list, so the retry trusts the same roots as the
            // first attempt.
            val anchors = delegate.acceptedIssuers
                .mapTo(linkedSetOf()) { cert -> TrustAnchor(cert, null) }
            if (anchors.isEmpty()) {
                throw CertificateException("No trusted certificate anchors")
            }

            val chainList = chain.toMutableList()
            val last = chainList.last()
            // A self-signed last certificate equal to an accepted issuer is the anchor itself, and
            // PKIX expects the path without its anchor, so it is removed. A chain made only of
            // that root ends up empty and is refused.
            if (last.subjectX500Principal == last.issuerX500Principal) {
                val anchorMatch = delegate.acceptedIssuers.any { it == last }
                if (anchorMatch) {
                    chainList.removeAt(chainList.lastIndex)
                }
            }
            if (chainList.isEmpty()) {
                throw CertificateException("Invalid server certificate path")
            }

            // Each certificate contributes its notBefore and notAfter in milliseconds. A null
            // result, when the windows share no common time, refuses the chain before PKIX runs.
            TimeAgnosticValidity.commonValidationTime(
                chainList.map { cert -> cert.notBefore.time to cert.notAfter.time }
            ) ?: throw CertificateException("Certificate chain has no common validity interval")

            val certPath = CertificateFactory.getInstance("X.509")
                .generateCertPath(chainList)
            val params = PKIXParameters(anchors).apply {
                // Revocation checking is off, so no CRL or OCSP lookup happens during this retry.
                isRevocationEnabled = false
                // ServerClock returns seconds, and Date takes milliseconds, so 1,700,000,000
                // becomes 1,700,000,000,000.
                date = Date(ServerClock.nowEpochSeconds() * 1000L)
            }
            // On failure validate throws CertPathValidatorException, which is not a
            // CertificateException. The Throwable handler in checkServerTrusted catches it and
            // suppresses it into the original error.
            CertPathValidator.getInstance("PKIX").validate(certPath, params)
        }
    }
}
