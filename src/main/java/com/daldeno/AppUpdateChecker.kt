/*
 * Asks an update endpoint for the TV build's latest release and turns the JSON reply into an
 * UpdateInfo. fetchUpdateInfo builds one query map and tries each derived site-root `/updateapp`
 * URL in order with a plain OkHttp GET. It then falls back to a signed request through
 * FkApiClient. Replies pass through lenient field readers that accept several key spellings,
 * wrapper objects and value types. Version strings and numbers are folded into one comparable
 * integer, major*10000 + minor*100 + patch, and formatComparableVersion turns that integer back
 * into a label.
 */
package com.daldeno

import android.content.Context
import android.net.Uri
import android.os.Build
import com.daldeno.nativescreen.net.FkApiClient
import com.daldeno.nativescreen.net.TlsCompat
import java.net.URL
import java.util.Locale
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener

/**
 * Android TV app update checker.
 *
 * How it works:
 * 1) First sends an unsigned GET to the site-root `/updateapp` URLs.
 * 2) If none answers, falls back to a signed GET on `/updateapp` through `FkApiClient.signedRequest()`.
 * 3) Sends the params: platform + version/version_name + version_code.
 * 4) Accepts the widest range of response shapes: plain number, version_code,
 *    version_name, changelog, apk_url, force/min_supported/size/sha256, data/result/update wrapper.
 */
object AppUpdateChecker {

    /**
     * Fields that are absent from the reply are 0, empty or null. hasUpdate stays null unless the
     * server states it, so callers can tell "not said" apart from false.
     */
    data class UpdateInfo(
        val versionNumber: Int,
        val versionLabel: String?,
        val minSupported: Int,
        val apkUrl: String,
        val sha256: String?,
        val size: Long,
        val changelog: String?,
        val force: Boolean,
        val hasUpdate: Boolean?
    )

    /**
     * Returns the first parsed reply, or null when every attempt fails or answers with something
     * other than a JSON object.
     */
    fun fetchUpdateInfo(
        context: Context,
        apiBase: String,
        currentVersionName: String,
        currentVersionNumber: Int
    ): UpdateInfo? {
        /**
         * A LinkedHashMap keeps the parameters in insertion order, so the query string is always
         * built the same way.
         */
        val query = linkedMapOf(
            "platform" to "tv"
        )
        // The version is sent as both `version` and `version_name`; version_code separately.
        val compactVersion = currentVersionName
            .trim()
            .ifBlank { formatComparableVersion(currentVersionNumber).orEmpty() }
        /**
         * If both the name and the number are unusable, compactVersion is "" and both version keys
         * are left out of the query.
         */
        if (compactVersion.isNotBlank()) {
            query["version"] = compactVersion
            query["version_name"] = compactVersion
        }
        /**
         * A zero or negative code is never sent.
         */
        if (currentVersionNumber > 0) {
            query["version_code"] = currentVersionNumber.toString()
        }

        // The root update endpoint is preferred.
        val client = buildClient(context)
        /**
         * parseUpdateInfo returns null only for a non-object body, so any JSON object ends the
         * loop, even one without a version. The list is empty when apiBase does not parse as a
         * URL, and control then goes straight to the signed call.
         */
        buildRootUpdateUrls(apiBase).forEach { rootUrl ->
            val raw = executeUnsignedGet(client, rootUrl, query) ?: return@forEach
            val parsed = parseUpdateInfo(raw, requestUrl = rootUrl, apiBase = apiBase)
            if (parsed != null) return parsed
        }

        // Signed request fallback.
        return runCatching {
            // Any exception thrown here or during parsing is caught by runCatching, and the method
            // returns null.
            val raw = FkApiClient.signedRequest(
                apiBase,
                "/updateapp",
                "GET",
                query
            )
            // The API base serves as the request URL here, so relative download links in the
            // signed reply resolve against it.
            parseUpdateInfo(raw, requestUrl = apiBase, apiBase = apiBase)
        }.getOrNull()
    }

    /**
     * A new client is built on each fetch. callTimeout caps the whole call at 15 s, whatever the
     * connect and read limits allow.
     */
    private fun buildClient(context: Context): OkHttpClient {
        return OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .writeTimeout(12, TimeUnit.SECONDS)
            .callTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .also { builder ->
                TlsCompat.apply(context.applicationContext, builder)
            }
            .build()
    }

    /**
     * Returns null for a non-2xx status, an empty or blank body, or any thrown network error. The
     * non-local return inside use still closes the response.
     */
    private fun executeUnsignedGet(
        client: OkHttpClient,
        baseUrl: String,
        query: Map<String, String>
    ): String? {
        val request = Request.Builder()
            .url(buildUrl(baseUrl, query))
            .get()
            .header("User-Agent", buildUserAgent())
            .header("X-FilmKio-Client", "DaldeNo")
            .header("x-fk-platform", "tv")
            .build()
        return runCatching {
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) return null
                response.body?.string()?.trim()?.takeIf { it.isNotBlank() }
            }
        }.getOrNull()
    }

    private fun buildUrl(baseUrl: String, query: Map<String, String>): String {
        // clearQuery drops any query string already on the base URL, so only the supplied
        // parameters are sent. Blank values are skipped.
        val uri = Uri.parse(baseUrl).buildUpon().apply {
            clearQuery()
            query.forEach { (key, value) ->
                if (value.isNotBlank()) appendQueryParameter(key, value)
            }
        }.build()
        return uri.toString()
    }

    private fun buildRootUpdateUrls(apiBase: String): List<String> {
        val parsed = runCatching { URL(apiBase) }.getOrNull() ?: return emptyList()
        val root = buildString {
            append(parsed.protocol)
            append("://")
            append(parsed.host)
            if (parsed.port != -1 && parsed.port != parsed.defaultPort) {
                append(":")
                append(parsed.port)
            }
        }
        val prefix = deriveSitePrefix(parsed.path.orEmpty())
        // The LinkedHashSet puts the prefixed URL first and collapses the two entries into one
        // when the prefix is empty.
        return linkedSetOf<String>().apply {
            add(root + joinPath(prefix, "/updateapp"))
            add(root + "/updateapp")
        }.toList()
    }

    /**
     * Examples: "/blog/wp-json/ns/v1" gives "/blog", "/wp-json/ns" gives "", "/api/v1" gives
     * "/api", and "/api" gives "" because substringBeforeLast returns the empty default.
     */
    private fun deriveSitePrefix(path: String): String {
        val clean = trimSlashEnd(path)
        return when {
            clean.isBlank() -> ""
            clean == "/wp-json" || clean.startsWith("/wp-json/") -> ""
            clean.contains("/wp-json/") -> clean.substringBefore("/wp-json/")
            clean.endsWith("/wp-json") -> clean.removeSuffix("/wp-json")
            else -> clean.substringBeforeLast("/", "")
        }.let(::trimSlashEnd)
    }

    private fun parseUpdateInfo(raw: String, requestUrl: String, apiBase: String): UpdateInfo? {
        // A top-level array, number or malformed text yields null. The first wrapper found is used
        // in the order data, result, update, and the root object otherwise.
        val root = runCatching { JSONTokener(raw).nextValue() as? JSONObject }.getOrNull() ?: return null
        val json = root.optJSONObject("data")
            ?: root.optJSONObject("result")
            ?: root.optJSONObject("update")
            ?: root

        // Keys are tried in order, and the first one that gives a positive comparable version
        // wins. The result is 0 if none does.
        val versionNumber = firstVersionNumber(
            json,
            "version", "version_code", "versionCode", "latest_version", "latestVersion"
        )
        // Without an explicit name, the label comes from the number. For example, 10203 gives
        // "1.2.3".
        val versionLabel = firstString(
            json,
            "version_name", "versionName", "version_label", "versionLabel", "latest_version_name",
            "latestVersionName"
        ) ?: formatComparableVersion(versionNumber)

        val minSupported = firstVersionNumber(
            json,
            "min_supported", "min_supported_code", "minSupported", "min_version", "minVersion"
        )
        val rawApkUrl = firstString(
            json,
            "update_url", "apk_url", "download_url", "apkUrl", "downloadUrl", "url", "link"
        ).orEmpty()
        val resolvedApkUrl = resolveUrl(rawApkUrl, requestUrl = requestUrl, apiBase = apiBase)
        // The hash is lowercased so it can be compared directly with a lowercase hex digest.
        val sha256 = firstString(json, "sha256", "sha_256", "hash")?.lowercase(Locale.ROOT)
        val size = firstLong(json, "size", "file_size", "size_mb")
        val changelog = firstString(json, "changelog", "change_log", "message", "description")
        // force is false when no key holds a recognised value.
        val force = firstBoolean(json, "force", "required", "mandatory") == true
        val hasUpdate = firstBoolean(json, "has_update", "hasUpdate", "need_update", "needs_update", "needsUpdate", "update_available", "updateAvailable")

        return UpdateInfo(
            versionNumber = versionNumber,
            versionLabel = versionLabel,
            minSupported = minSupported,
            apkUrl = resolvedApkUrl,
            sha256 = sha256,
            size = size,
            changelog = changelog,
            force = force,
            hasUpdate = hasUpdate
        )
    }

    /**
     * A key whose value parses to 0 does not stop the search, and the next key is tried.
     */
    private fun firstVersionNumber(obj: JSONObject, vararg keys: String): Int {
        keys.forEach { key ->
            val value = optAny(obj, key) ?: return@forEach
            val parsed = comparableVersionOf(value)
            if (parsed > 0) return parsed
        }
        return 0
    }

    private fun firstString(obj: JSONObject, vararg keys: String): String? {
        keys.forEach { key ->
            val value = optAny(obj, key) ?: return@forEach
            val text = value.toString().trim()
            // A literal "null" string counts as missing, the same as blank text.
            if (text.isNotBlank() && !text.equals("null", ignoreCase = true)) return text
        }
        return null
    }

    /**
     * Integral values are clamped to at least 0. Doubles are truncated, so 12.7 gives 12. A
     * non-positive double falls through to the next key, while the text "-5" returns 0.
     */
    private fun firstLong(obj: JSONObject, vararg keys: String): Long {
        keys.forEach { key ->
            val value = optAny(obj, key) ?: return@forEach
            when (value) {
                is Long -> return value.coerceAtLeast(0L)
                is Int -> return value.toLong().coerceAtLeast(0L)
                is Double -> if (value.isFinite() && value > 0.0) return value.toLong()
                is Float -> if (value.isFinite() && value > 0f) return value.toLong()
                else -> {
                    val parsed = value.toString().trim().toLongOrNull()
                    if (parsed != null) return parsed.coerceAtLeast(0L)
                }
            }
        }
        return 0L
    }

    private fun firstBoolean(obj: JSONObject, vararg keys: String): Boolean? {
        keys.forEach { key ->
            val value = optAny(obj, key) ?: return@forEach
            // Any nonzero number counts as true. Text outside both word lists, such as "maybe",
            // moves on to the next key.
            when (value) {
                is Boolean -> return value
                is Number -> return value.toInt() != 0
                else -> {
                    val text = value.toString().trim().lowercase(Locale.ROOT)
                    when (text) {
                        "1", "true", "yes", "y", "on", "required", "mandatory" -> return true
                        "0", "false", "no", "n", "off" -> return false
                    }
                }
            }
        }
        return null
    }

    private fun optAny(obj: JSONObject, key: String): Any? {
        // A JSON null is treated like a missing key, so callers move on to their next key.
        if (!obj.has(key) || obj.isNull(key)) return null
        return runCatching { obj.get(key) }.getOrNull()
    }

    /**
     * A non-integral double below 1000 is read as a dotted version, so 1.5 becomes 10500. Whole
     * values such as 42.0, and values at or above 1000, are truncated as plain codes.
     */
    fun comparableVersionOf(raw: Any?): Int {
        return when (raw) {
            null -> 0
            is Int -> raw.coerceAtLeast(0)
            is Long -> raw.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
            is Double -> {
                if (!raw.isFinite() || raw <= 0.0) 0
                else if (raw >= 1000.0 || raw % 1.0 == 0.0) raw.toInt()
                else comparableVersionFromString(raw.toString())
            }
            is Float -> comparableVersionFromString(raw.toString())
            else -> comparableVersionFromString(raw.toString())
        }
    }

    /**
     * Codes below 10000 are returned as plain numbers, such as 950 giving "950". Otherwise 10203
     * gives "1.2.3" and 20500 gives "2.5", since a zero patch is dropped.
     */
    fun formatComparableVersion(code: Int): String? {
        if (code <= 0) return null
        if (code < 10_000) return code.toString()
        val major = code / 10_000
        val minor = code / 100 % 100
        val patch = code % 100
        return when {
            major <= 0 -> code.toString()
            patch > 0 -> "$major.$minor.$patch"
            else -> "$major.$minor"
        }
    }

    private fun comparableVersionFromString(value: String): Int {
        val text = value.trim().removePrefix("v").removePrefix("V")
        if (text.isBlank()) return 0
        // The first dotted triple or pair found anywhere in the text wins. "v1.2.3-beta" gives
        // 10203 and "1.2" gives 10200.
        Regex("""(\d+)\.(\d+)(?:\.(\d+))?""").find(text)?.let { match ->
            val major = match.groupValues.getOrNull(1)?.toIntOrNull() ?: return 0
            val minor = match.groupValues.getOrNull(2)?.toIntOrNull() ?: 0
            val patch = match.groupValues.getOrNull(3)?.toIntOrNull() ?: 0
            return major * 10_000 + minor * 100 + patch
        }
        // A plain integer string is kept as a code rather than a version, so "42" gives 42.
        text.toIntOrNull()?.let { return it.coerceAtLeast(0) }
        text.toDoubleOrNull()?.let { number ->
            if (number.isFinite() && number > 0.0) {
                // A fractional number below 1000 goes back through the dotted-pattern match via
                // its Double text.
                return if (number >= 1000.0 || number % 1.0 == 0.0) number.toInt() else comparableVersionFromString(number.toString())
            }
        }
        // Last resort: keep digits only.
        return text.filter { it.isDigit() }.toIntOrNull()?.coerceAtLeast(0) ?: 0
    }

    /**
     * Absolute http(s) links are returned unchanged. Protocol-relative links take the request's
     * scheme, and other relative links resolve against the site root and then against the request
     * URL. The raw text is returned if both fail.
     */
    private fun resolveUrl(rawUrl: String, requestUrl: String, apiBase: String): String {
        val trimmed = rawUrl.trim()
        if (trimmed.isBlank()) return ""
        if (trimmed.startsWith("http://") || trimmed.startsWith("https://")) return trimmed

        val requestBase = runCatching { URL(requestUrl) }.getOrNull()
        if (trimmed.startsWith("//") && requestBase != null) {
            return requestBase.protocol + ":" + trimmed
        }

        val apiRoot = buildSiteRootUrl(apiBase)
        runCatching { URL(URL(apiRoot), trimmed).toString() }.getOrNull()?.let { return it }

        // Fallback: try to resolve against the request base as well.
        return runCatching { URL(URL(requestUrl), trimmed).toString() }.getOrNull() ?: trimmed
    }

    private fun buildSiteRootUrl(apiBase: String): String {
        val parsed = runCatching { URL(apiBase) }.getOrNull() ?: return apiBase
        val root = buildString {
            append(parsed.protocol)
            append("://")
            append(parsed.host)
            if (parsed.port != -1 && parsed.port != parsed.defaultPort) {
                append(":")
                append(parsed.port)
            }
        }
        val prefix = deriveSitePrefix(parsed.path.orEmpty())
        return root + joinPath(prefix, "/")
    }

    /**
     * Examples: ("", "/updateapp") gives "/updateapp", and ("/blog/", "updateapp") gives
     * "/blog/updateapp".
     */
    private fun joinPath(prefix: String, suffix: String): String {
        val cleanPrefix = trimSlashEnd(prefix)
        val cleanSuffix = if (suffix.startsWith("/")) suffix else "/$suffix"
        return if (cleanPrefix.isNotBlank()) cleanPrefix + cleanSuffix else cleanSuffix
    }

    private fun trimSlashEnd(value: String): String {
        // All trailing slashes are removed, so "/a//" becomes "/a" and "/" becomes "".
        return value.replace(Regex("/+$"), "")
    }

    private fun buildUserAgent(): String {
        // The version is read by reflection, and "0" is used if the class or field is missing or
        // not a String.
        val version = runCatching {
            val field = Class.forName("com.daldeno.BuildConfig").getDeclaredField("VERSION_NAME")
            (field.get(null) as? String)
        }.getOrNull() ?: "0"
        return "DaldeNo/$version (Android ${Build.VERSION.RELEASE ?: "Android"}; SDK ${Build.VERSION.SDK_INT}; ${"${Build.MANUFACTURER} ${Build.MODEL}".trim()})"
    }
}
