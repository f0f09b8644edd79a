package com.daldeno.nativescreen.net

import android.content.Context
import java.io.IOException
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * The one HTTP client of the API. A signed request carries the platform and the time of
 * ServerClock (x-fk-ts, epoch seconds) in its headers.
 */
object FkApiClient {
    class ApiException(val code: Int, val body: String) : IOException("HTTP $code")

    @Volatile private var client: OkHttpClient? = null

    fun init(ctx: Context) {
        ServerClock.init(ctx)
        client = OkHttpClient.Builder()
            .connectTimeout(8, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .callTimeout(20, TimeUnit.SECONDS)
            .addInterceptor(ServerClock.DateInterceptor())
            .also { TlsCompat.apply(ctx.applicationContext, it) }
            .build()
    }

    fun signedGet(apiBase: String, path: String, query: Map<String, String>? = null): String =
        signedRequest(apiBase, path, "GET", query)

    /** Returns the body of a 2xx reply; any other status throws ApiException with its body. */
    fun signedRequest(
        apiBase: String,
        path: String,
        method: String,
        query: Map<String, String>? = null,
        headers: Map<String, String>? = null,
        jsonBody: String? = null,
    ): String {
        val url = (apiBase.trimEnd('/') + path).toHttpUrl().newBuilder().apply {
            query?.forEach { (key, value) -> addQueryParameter(key, value) }
        }.build()
        val body = if (method == "GET") null
        else (jsonBody ?: "{}").toRequestBody("application/json; charset=utf-8".toMediaType())
        val request = Request.Builder()
            .url(url)
            .method(method, body)
            .header("x-fk-platform", "tv")
            .header("x-fk-ts", ServerClock.nowEpochSeconds().toString())
            .apply { headers?.forEach { (key, value) -> header(key, value) } }
            .build()
        val http = client ?: throw IOException("FkApiClient.init was not called")
        http.newCall(request).execute().use { response ->
            val text = response.body?.string().orEmpty()
            if (!response.isSuccessful) throw ApiException(response.code, text)
            return text
        }
    }
}
