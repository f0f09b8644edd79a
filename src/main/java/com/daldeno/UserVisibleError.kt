package com.daldeno

import com.daldeno.nativescreen.net.FkApiClient
import java.io.IOException
import org.json.JSONObject

/** Turns errors into short Persian messages a viewer may see, and strips private data from diagnostics. */
object UserVisibleError {
    private val url = Regex("""https?://\S+""")
    private val ip = Regex("""\b\d{1,3}(?:\.\d{1,3}){3}(?::\d+)?\b""")
    private val email = Regex("""[\w.+-]+@[\w-]+(?:\.[\w-]+)+""")
    private val secret = Regex("""(?i)(x-fk-session|session(?:_?token)?|token|password)(["']?\s*[:=]\s*["']?)[^\s"',&}]+""")
    private val persian = Regex("""[\u0600-\u06FF]""")

    /** A server message or a Persian message passes; anything technical becomes the fallback. */
    fun fromThrowable(t: Throwable, fallback: String): String {
        if (t is FkApiClient.ApiException) {
            val message = runCatching { JSONObject(t.body).optString("message") }.getOrNull()
            return sanitize(message, fallback)
        }
        if (t is IOException && t.message?.let(persian::containsMatchIn) != true) {
            return "اتصال به سرور برقرار نشد"
        }
        return sanitize(t.message, fallback)
    }

    /** Keeps short Persian text without addresses; blank or technical text becomes the fallback. */
    fun sanitize(message: String?, fallback: String): String {
        val text = message?.trim().orEmpty()
        if (text.isEmpty() || text.length > 300 || !persian.containsMatchIn(text)) return fallback
        if (url.containsMatchIn(text) || ip.containsMatchIn(text) || email.containsMatchIn(text)) return fallback
        return text
    }

    fun redactDiagnostics(text: String?): String =
        text.orEmpty()
            .replace(url, "<url>")
            .replace(email, "<email>")
            .replace(ip, "<ip>")
            .replace(secret) { it.groupValues[1] + it.groupValues[2] + "<redacted>" }
}
