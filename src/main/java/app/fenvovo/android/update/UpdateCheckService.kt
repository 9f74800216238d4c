package app.fenvovo.android.update

import android.app.job.JobParameters
import android.app.job.JobService
import android.content.Context
import app.fenvovo.android.data.CatalogRepository
import app.fenvovo.android.data.InstalledApps
import app.fenvovo.android.data.pendingSelfUpdate
import app.fenvovo.android.viewmodel.AppRow
import app.fenvovo.android.viewmodel.AppState
import app.fenvovo.android.viewmodel.Progress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** The periodic check: counts the updates the catalog offers and posts one notification. */
class UpdateCheckService : JobService() {

    private var job: Job? = null

    override fun onStartJob(params: JobParameters): Boolean {
        job = CoroutineScope(Dispatchers.Main).launch {
            val count = countUpdates(this@UpdateCheckService)
            if (count > 0) Notifier.post(this@UpdateCheckService, count)
            jobFinished(params, false)
        }
        return true
    }

    override fun onStopJob(params: JobParameters): Boolean {
        job?.cancel()
        return true
    }

    /**
     * Installed catalog apps with a newer catalog versionCode, plus Hub's own pending release
     * (counted once, even where the catalog also lists Hub among its apps).
     */
    private suspend fun countUpdates(context: Context): Int {
        val catalog = CatalogRepository(context).load().catalog ?: return 0
        val apps = catalog.apps.count { app ->
            val pkg = app.android.packageName
            pkg != context.packageName &&
                AppRow(app, InstalledApps.find(context, pkg), Progress.Idle, isSelf = false).state == AppState.UPDATE_AVAILABLE
        }
        val ownCode = InstalledApps.find(context, context.packageName)?.versionCode
        val self = if (pendingSelfUpdate(catalog.hub, context.packageName, ownCode) != null) 1 else 0
        return apps + self
    }
}
