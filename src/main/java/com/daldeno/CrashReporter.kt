/*
 * Captures uncaught exceptions as a JSON report saved in private SharedPreferences and uploads it
 * later from a background thread. On a crash, the handler set by install builds the report,
 * commits it synchronously, then hands off to the previous handler or kills the process. A later
 * run calls sendPendingAsync, which reads the report on a single-thread executor, POSTs it through
 * FkApiClient.signedRequest and clears it only if that call does not throw. One key holds the
 * report, so a newer crash overwrites an unsent one.
 */
package com.daldeno

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Process
import android.util.Log
import com.daldeno.nativescreen.net.FkApiClient
import java.util.concurrent.Executors
import kotlin.system.exitProcess
import org.json.JSONObject

/** Uncaught crash → POST /bugReport (best-effort). */
object CrashReporter {
  private const val PREFS = "filmkio_crash_reporter"
  private const val KEY_PENDING = "pending_report_json"
  private const val MAX_STACK = 16_000
  private const val MAX_MSG = 1_000

  @Volatile private var installed = false
  private val io = Executors.newSingleThreadExecutor()

  fun install(ctx: Context) {
    // Repeat calls return early so the handler is not wrapped around itself.
    if (installed) return
    installed = true
    val app = ctx.applicationContext
    // Captured before replacement so the crash still reaches the earlier handler.
    val fallback = Thread.getDefaultUncaughtExceptionHandler()
    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
      runCatching {
        // runCatching keeps a failure while building or saving the report from stopping the
        // hand-off below.
        persistPending(app, buildReportJson(app, thread, throwable))
      }
      if (fallback != null) fallback.uncaughtException(thread, throwable)
      else {
        Process.killProcess(Process.myPid())
        exitProcess(10)
      }
    }
  }

  /** Sends a crash report persisted by a previous process, then clears it. */
  fun sendPendingAsync(ctx: Context, apiBase: String?) {
    // A null or blank base skips sending and leaves any stored report for a later call.
    val base = apiBase?.trim().orEmpty()
    if (base.isBlank()) return
    val app = ctx.applicationContext
    io.execute {
      val body = loadPending(app) ?: return@execute
      runCatching {
        FkApiClient.signedRequest(
          apiBase = base,
          path = "/bugReport",
          method = "POST",
          jsonBody = body,
        )
        // Reached only if signedRequest returns; if it throws, runCatching swallows the error and
        // the report stays stored.
        clearPending(app)
      }
    }
  }

  private fun buildReportJson(ctx: Context, thread: Thread, throwable: Throwable): String {
    val version = appVersion(ctx)
    val rawStack = Log.getStackTraceString(throwable)
    val rawMsg = throwable.message
    // Both strings are redacted before being cut to 16,000 and 1,000 characters, which bounds the
    // JSON size.
    val stack = UserVisibleError.redactDiagnostics(rawStack).take(MAX_STACK)
    val msg = UserVisibleError.redactDiagnostics(rawMsg).take(MAX_MSG)
    return JSONObject()
      .put("platform", "android_tv")
      .put("app_id", ctx.packageName)
      .put("version_name", version.first)
      .put("version_code", version.second)
      .put("manufacturer", Build.MANUFACTURER ?: "")
      .put("model", Build.MODEL ?: "")
      .put("sdk", Build.VERSION.SDK_INT)
      .put("android_release", Build.VERSION.RELEASE ?: "")
      .put("thread", thread.name)
      .put("exception", throwable.javaClass.name)
      .put("message", msg)
      .put("stack", stack)
      .put("ts", System.currentTimeMillis())
      .toString()
  }

  /**
   * Uses the API 33 flags overload and the API 28 long code where available; any failure yields
   * "0" to 0.
   */
  private fun appVersion(ctx: Context): Pair<String, Long> {
    return try {
      val pm = ctx.packageManager
      val info =
        if (Build.VERSION.SDK_INT >= 33) {
          pm.getPackageInfo(ctx.packageName, PackageManager.PackageInfoFlags.of(0))
        } else {
          @Suppress("DEPRECATION") pm.getPackageInfo(ctx.packageName, 0)
        }
      val name = info.versionName ?: "0"
      val code =
        if (Build.VERSION.SDK_INT >= 28) info.longVersionCode
        else @Suppress("DEPRECATION") info.versionCode.toLong()
      name to code
    } catch (_: Throwable) {
      "0" to 0L
    }
  }

  // Written synchronously: the process dies right after the crash handler returns.
  private fun persistPending(ctx: Context, json: String) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_PENDING, json).commit()
  }

  private fun loadPending(ctx: Context): String? =
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_PENDING, null)

  private fun clearPending(ctx: Context) {
    ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_PENDING).apply()
  }
}
