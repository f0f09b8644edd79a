/*
 * Lazily builds one process-wide Coil ImageLoader and sizes its network pool, protocols, bitmap
 * format and memory cache from the device's RAM class. The loader's disk cache is shared with the
 * offline fallback interceptor. Memory trimming clears its memory cache once the loader exists.
 */
package com.daldeno.nativescreen

import android.app.ActivityManager
import android.content.ComponentCallbacks2
import android.content.Context
import android.graphics.Bitmap
import coil.ImageLoader
import coil.disk.DiskCache
import coil.memory.MemoryCache
import com.daldeno.nativescreen.net.TlsCompat
import java.util.concurrent.TimeUnit
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

object NativeImageLoader {
    @Volatile
    private var loader: ImageLoader? = null

    fun get(context: Context): ImageLoader {
        // Once the loader is published, callers skip the lock. The second check inside the lock
        // stops two racing threads from each building a loader.
        loader?.let { return it }
        return synchronized(this) {
            loader?.let { return it }

            val appContext = context.applicationContext
            val activityManager = appContext.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            // If the ActivityManager is absent, the class defaults to 256, which counts as not low
            // RAM. For example, memoryClass 192 gives lowRam true, which means 2 pooled
            // connections, HTTP/1.1 only, RGB_565 bitmaps and a 3% memory cache.
            val lowRam = activityManager?.isLowRamDevice == true ||
                (activityManager?.memoryClass ?: 256) <= 192

            val okHttp = OkHttpClient.Builder()
                .connectionPool(ConnectionPool(if (lowRam) 2 else 5, 2, TimeUnit.MINUTES))
                .connectTimeout(8, TimeUnit.SECONDS)
                .callTimeout(15, TimeUnit.SECONDS)
                .apply { if (lowRam) protocols(listOf(Protocol.HTTP_1_1)) }
            // This runs before build(), so whatever it sets on the builder becomes part of the
            // client.
            TlsCompat.apply(appContext, okHttp)

            val client = okHttp.build()
            val diskCache = DiskCache.Builder()
                .directory(appContext.cacheDir.resolve("coil_native_cache"))
                .maxSizePercent(0.04)
                .build()
            return ImageLoader.Builder(appContext)
                .components {
                    // It gets the same DiskCache instance passed to diskCache below, so it reads
                    // the entries the loader writes.
                    add(ArtworkCacheInterceptor(diskCache))
                }
                .allowHardware(false)
                .bitmapConfig(if (lowRam) Bitmap.Config.RGB_565 else Bitmap.Config.ARGB_8888)
                .okHttpClient(client)
                .memoryCache {
                    MemoryCache.Builder(appContext)
                        .maxSizePercent(if (lowRam) 0.03 else 0.1)
                        .build()
                }
                .diskCache(diskCache)
                .crossfade(false)
                .build()
                .also { loader = it }
        }
    }

    fun clearMemory() {
        // If get has never been called, this does nothing.
        loader?.memoryCache?.clear()
    }

    fun onTrimMemory(level: Int) = when {
        // Every level from TRIM_MEMORY_RUNNING_LOW upward clears the cache, and lower levels are
        // ignored.
        level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW -> clearMemory()
        else -> Unit
    }
}
