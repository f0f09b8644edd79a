package com.daldeno

import android.content.Context
import android.content.pm.PackageManager
import com.daldeno.nativescreen.home.HomeParser
import com.daldeno.nativescreen.net.FkApiClient
import java.io.IOException
import org.json.JSONObject

/**
 * Start: the address in the manifest's BOOTSTRAP_URL meta-data names the API base ("bootstrap"),
 * the base gives the home data ("home"); when the server can't be reached the saved home data is
 * used ("cache").
 */
object ApiBootstrapper {
    private const val PREFS = "filmkio_bootstrap"
    private const val KEY_API_BASE = "api_base"
    private const val KEY_HOME_JSON = "home_json"
    private const val META_BOOTSTRAP_URL = "com.daldeno.BOOTSTRAP_URL"

    fun bootstrap(ctx: Context, onStage: (String) -> Unit) {
        val app = ctx.applicationContext
        val failure = try {
            onStage("bootstrap")
            val base = fetchApiBase(app)
            AppState.apiBase = base
            onStage("home")
            val home = fetchHome(base)
            AppState.homeJson = home
            app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString(KEY_API_BASE, base)
                .putString(KEY_HOME_JSON, home)
                .apply()
            return
        } catch (e: Exception) {
            e
        }
        val prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val savedHome = prefs.getString(KEY_HOME_JSON, null)
        if (savedHome.isNullOrBlank()) throw failure
        onStage("cache")
        if (AppState.apiBase == null) AppState.apiBase = prefs.getString(KEY_API_BASE, null)
        AppState.homeJson = savedHome
    }

    /** Fetches the home data in the background and syncs the launcher rows; true when all of it synced. */
    fun refreshLauncher(ctx: Context, isCancelled: () -> Boolean): Boolean {
        val app = ctx.applicationContext
        val base = AppState.apiBase ?: fetchApiBase(app)
        if (isCancelled()) return false
        val home = fetchHome(base)
        if (isCancelled()) return false
        return LeanbackHomeUpdater.syncLatestSeries(app, home)
    }

    private fun fetchApiBase(app: Context): String {
        val startUrl = app.packageManager
            .getApplicationInfo(app.packageName, PackageManager.GET_META_DATA)
            .metaData?.getString(META_BOOTSTRAP_URL)
            ?: throw IOException("$META_BOOTSTRAP_URL is not set")
        val raw = FkApiClient.signedRequest(startUrl, "", "GET")
        return JSONObject(raw).optString("apiBase").trim().ifEmpty { throw IOException("no apiBase in $startUrl") }
    }

    /** Home data that holds no widget counts as a failed load. */
    private fun fetchHome(base: String): String {
        val home = FkApiClient.signedGet(base, "/home")
        if (HomeParser.parseWidgets(home).isEmpty()) throw IOException("empty home data")
        return home
    }
}
