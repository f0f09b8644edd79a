/*
 * Runs each image request through the normal pipeline and, only when it fails with an I/O error or
 * a 504 response for an http or https string URL, retries the same request against the file stored
 * in the disk cache. On a cache miss, a disabled cache read, or a failing retry, the original
 * error result is returned.
 */
package com.daldeno.nativescreen

import coil.disk.DiskCache
import coil.intercept.Interceptor
import coil.network.HttpException
import coil.request.ErrorResult
import coil.request.ImageResult
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// On network failure (I/O error or HTTP 504), falls back to the copy in the disk cache.
internal class ArtworkCacheInterceptor(
    private val artworkCache: DiskCache,
) : Interceptor {
    override suspend fun intercept(chain: Interceptor.Chain): ImageResult {
        val result = chain.proceed(chain.request)
        if (result !is ErrorResult) return result

        val throwable = result.throwable
        val isOfflineGatewayMiss = throwable is HttpException && throwable.response.code == 504
        if (throwable !is IOException && !isOfflineGatewayMiss) return result

        // Only string URLs qualify, so requests built from files, Uris or resources pass their
        // error through unchanged.
        val url = chain.request.data as? String ?: return result
        if (!url.startsWith("https://") && !url.startsWith("http://")) return result
        if (!chain.request.diskCachePolicy.readEnabled) return result

        return withContext(Dispatchers.IO) {
            // The request's explicit disk cache key wins and the URL is the fallback, which keeps
            // the lookup aligned with how Coil stored the entry.
            val snapshot = artworkCache.openSnapshot(chain.request.diskCacheKey ?: url)
                ?: return@withContext result
            snapshot.use {
                val cachedRequest = chain.request.newBuilder()
                    .data(snapshot.data.toFile())
                    .build()
                // The cached file goes back through the chain as new data, and the snapshot stays
                // open until decoding finishes.
                val cachedResult = chain.proceed(cachedRequest)
                if (cachedResult is ErrorResult) result else cachedResult
            }
        }
    }
}
