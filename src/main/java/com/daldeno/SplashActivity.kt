/*
 * Shows a splash screen while `ApiBootstrapper` runs on one background thread, with stage names
 * posted back as Persian labels. On success it starts sending pending crash reports and opens
 * `MainActivity`. On any throwable it shows a user-facing error and a retry button that reruns the
 * same bootstrap.
 */
package com.daldeno

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.daldeno.nativescreen.AnimatedBrandLoader
import java.util.concurrent.Executors

class SplashActivity : AppCompatActivity() {

    /**
     * With a single worker thread, a retry queues behind an attempt that is still running instead
     * of running beside it.
     */
    private val executor = Executors.newSingleThreadExecutor()
    private val mainHandler = Handler(Looper.getMainLooper())

    private lateinit var stageText: TextView
    private lateinit var errorText: TextView
    private lateinit var retryBtn: Button
    private lateinit var progress: ProgressBar
    private lateinit var logo: ImageView
    private lateinit var versionText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        stageText = findViewById(R.id.stage_text)
        errorText = findViewById(R.id.error_text)
        retryBtn = findViewById(R.id.retry_btn)
        progress = findViewById(R.id.progress)
        logo = findViewById(R.id.splash_logo)
        versionText = findViewById(R.id.version_text)
        // The logo can never take focus, so D-pad navigation never lands on it.
        logo.isFocusable = false
        logo.isFocusableInTouchMode = false
        with(AnimatedBrandLoader) { logo.setAnimatedLoader() }
        versionText.text = "نسخه ${currentAppVersion()}"

        retryBtn.setOnClickListener { startBootstrap() }
        startBootstrap()
    }

    override fun onDestroy() {
        // Lets a running attempt finish, then ends the worker thread.
        executor.shutdown()
        super.onDestroy()
    }

    private fun startBootstrap() {
        retryBtn.visibility = View.GONE
        errorText.visibility = View.GONE
        progress.visibility = View.VISIBLE

        executor.execute {
            try {
                // Each label update is posted to the main handler because views may only be
                // changed on the main thread.
                ApiBootstrapper.bootstrap(this) { stage ->
                    mainHandler.post { stageText.text = stageToText(stage) }
                }
                CrashReporter.sendPendingAsync(this, AppState.apiBase)
                mainHandler.post { openMain() }
            } catch (t: Throwable) {
                mainHandler.post {
                    progress.visibility = View.GONE
                    errorText.visibility = View.VISIBLE
                    errorText.text = UserVisibleError.fromThrowable(
                        t,
                        "خطا در راه‌اندازی برنامه"
                    )
                    retryBtn.visibility = View.VISIBLE
                }
            }
        }
    }

    private fun openMain() {
        val intent = Intent(this, MainActivity::class.java).apply {
            // Copying the action and data lets `MainActivity` act on whatever the splash was
            // started with. `finish` then removes the splash from the back stack.
            action = this@SplashActivity.intent?.action
            data = this@SplashActivity.intent?.data
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        }
        startActivity(intent)
        finish()
    }

    /**
     * Unknown stage names are shown unchanged.
     */
    private fun stageToText(stage: String): String = when (stage) {
        "bootstrap" -> "دریافت آدرس سرور"
        "home" -> "بارگذاری صفحه اصلی"
        "cache" -> "ورود با داده ذخیره‌شده"
        else -> stage
    }

    /**
     * A failed lookup or a missing version name yields an empty string, so the label shows only
     * its prefix.
     */
    private fun currentAppVersion(): String = runCatching {
        packageManager.getPackageInfo(packageName, 0).versionName.orEmpty()
    }.getOrDefault("")
}
