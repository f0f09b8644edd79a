/*
 * Caches the last parsed taxonomy response for one API base in process-wide volatile fields, and
 * otherwise fetches it through a signed GET.
 */
package com.daldeno.nativescreen.taxtv

import com.daldeno.nativescreen.net.FkApiClient

object TaxTvStore {
    @Volatile private var cache: TaxTvResponse? = null
    @Volatile private var cacheAt: Long = 0L
    @Volatile private var cacheBase: String = ""

    fun fetch(apiBase: String, force: Boolean = false, ttlMs: Long = 0L): TaxTvResponse? {
        val now = System.currentTimeMillis()
        // With the default ttl of 0, the cache never expires and is reused until force, another
        // base or clear.
        val expired = ttlMs > 0L && now - cacheAt > ttlMs
        if (!force && cache != null && cacheBase == apiBase && !expired) return cache
        val json = FkApiClient.signedRequest(apiBase, "/taxTv", "GET")
        val parsed = TaxTvParser.parse(json)
        // A failed parse stores null, so the next call fetches again.
        cache = parsed
        cacheAt = now
        cacheBase = apiBase
        return parsed
    }

    fun clear() {
        cache = null
        cacheAt = 0L
        cacheBase = ""
    }
}
