/*
 * Runs process-wide setup in onCreate in a fixed order: session invalidation, the API client, the
 * crash handler, then launcher refresh scheduling. It also acts as Coil's ImageLoaderFactory and
 * forwards trim levels to NativeImageLoader.
 */
package com.daldeno

import android.app.Application
import android.content.Context
import coil.ImageLoader
import coil.ImageLoaderFactory
import com.daldeno.nativescreen.NativeImageLoader
import com.daldeno.nativescreen.net.FkApiClient

class FilmKioApp : Application(), ImageLoaderFactory {
  override fun onCreate() {
    super.onCreate()
    TvSessionInvalidation.initialize(this)
    FkApiClient.init(this)
    CrashReporter.install(this)
    LauncherRefreshJob.schedule(this)
  }

  override fun newImageLoader(): ImageLoader = NativeImageLoader.get(this)

  @Deprecated("Deprecated in Java")
  override fun onTrimMemory(level: Int) {
    NativeImageLoader.onTrimMemory(level)
    @Suppress("DEPRECATION") super.onTrimMemory(level)
  }
}
