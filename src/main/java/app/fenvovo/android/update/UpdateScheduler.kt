package app.fenvovo.android.update

import android.app.job.JobInfo
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import java.util.concurrent.TimeUnit

/** The periodic update check: one job on the platform JobScheduler that needs a network. */
object UpdateScheduler {
    const val JOB_ID = 1
    private val INTERVAL = TimeUnit.HOURS.toMillis(12)

    private fun scheduler(context: Context) =
        context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    /** Keeps a schedule that already exists, so every app start doesn't restart its period. */
    fun schedulePeriodic(context: Context) {
        if (scheduler(context).getPendingJob(JOB_ID) != null) return
        val job = JobInfo.Builder(JOB_ID, ComponentName(context, UpdateCheckService::class.java))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(INTERVAL)
            .build()
        scheduler(context).schedule(job)
    }

    fun enable(context: Context) = schedulePeriodic(context)

    fun disable(context: Context) {
        scheduler(context).cancel(JOB_ID)
    }
}
