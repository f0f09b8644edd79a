/*
 * Runs the launcher refresh on a worker thread under JobScheduler and reports the result on the
 * main thread. onStartJob bumps a generation counter and submits the refresh, which polls whether
 * its run id is still current or its thread interrupted. onStopJob and onDestroy bump the counter
 * and cancel the work, so a late result fails the generation check in the main-thread post and is
 * dropped. A false result or an Exception requests a reschedule.
 */
package com.daldeno

import android.app.job.JobInfo
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.app.job.JobService
import android.content.ComponentName
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.util.concurrent.Executors
import java.util.concurrent.Future

/** Preemptable launcher refresh, scheduled periodically and optionally once after boot or update. */
class LauncherRefreshJob : JobService() {
  private val worker = Executors.newSingleThreadExecutor()
  private val main = Handler(Looper.getMainLooper())
  private var activeParams: JobParameters? = null
  private var work: Future<*>? = null
  @Volatile private var generation = 0

  override fun onStartJob(params: JobParameters): Boolean {
    // One run at a time; returning false tells the system this start needs no further work.
    if (activeParams != null) return false
    activeParams = params
    val runId = ++generation
    work?.cancel(true)
    work = worker.submit {
      val complete = try {
        ApiBootstrapper.refreshLauncher(applicationContext) { runId != generation || Thread.currentThread().isInterrupted }
      } catch (error: Exception) {
        Log.w("DaldeNo/Launcher", "Background refresh deferred", error)
        false
      }
      main.post {
        // A stop or newer start changed the generation, so this result is dropped and jobFinished
        // is not called for it.
        if (runId != generation) return@post
        activeParams = null
        // needsReschedule is true when the refresh did not complete, which applies the 30-minute
        // exponential backoff.
        jobFinished(params, !complete)
      }
    }
    return true
  }

  override fun onStopJob(params: JobParameters): Boolean {
    // Stops for a job id other than the running one are ignored; returning true asks the system to
    // reschedule.
    if (activeParams?.jobId != params.jobId) return false
    activeParams = null
    generation++
    work?.cancel(true)
    return true
  }

  override fun onDestroy() {
    generation++
    work?.cancel(true)
    worker.shutdownNow()
    main.removeCallbacksAndMessages(null)
    super.onDestroy()
  }

  companion object {
    private const val PERIODIC_ID = 7402
    private const val IMMEDIATE_ID = 7403

    fun schedule(context: Context, afterBootOrUpdate: Boolean = false) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
      val jobs = context.getSystemService(JobScheduler::class.java) ?: return
      val component = ComponentName(context, LauncherRefreshJob::class.java)
      try {
        // The period is 6 × 60 × 60 × 1,000 = 21,600,000 ms; checking for a pending job first
        // keeps a new schedule call from replacing the existing job and resetting its timing.
        if (jobs.getPendingJob(PERIODIC_ID) == null) jobs.schedule(JobInfo.Builder(PERIODIC_ID, component)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(6L * 60 * 60 * 1_000)
          .setPersisted(true)
          .setBackoffCriteria(30L * 60 * 1_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .build())
        // The one-off job waits at least 30 seconds and is skipped if one is already pending.
        if (afterBootOrUpdate && jobs.getPendingJob(IMMEDIATE_ID) == null) jobs.schedule(JobInfo.Builder(IMMEDIATE_ID, component)
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setMinimumLatency(30_000)
          .setBackoffCriteria(30L * 60 * 1_000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
          .build())
      } catch (error: RuntimeException) {
        Log.w("DaldeNo/Launcher", "Background scheduling unavailable", error)
      }
    }
  }
}
