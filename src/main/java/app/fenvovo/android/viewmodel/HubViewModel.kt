/*
 * Runs the hub screen. It loads a catalog, joins each listed app with its installed version and
 * any install in flight, and publishes the result as LiveData. User actions either emit a one-shot
 * UiEvent or start a coroutine that downloads an APK and hands it to ApkInstaller. Installer
 * outcomes arrive later from the InstallEvents feed and land in onInstallResult. The progress map,
 * keyed by package name, is the shared state; each change goes through setProgress, which rebuilds
 * both the list and the self-update card so they stay in step.
 */
package app.fenvovo.android.viewmodel

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope
import app.fenvovo.android.R
import app.fenvovo.android.data.AndroidRelease
import app.fenvovo.android.data.Catalog
import app.fenvovo.android.data.CatalogRepository
import app.fenvovo.android.data.Downloader
import app.fenvovo.android.data.DownloadError
import app.fenvovo.android.data.InstalledApps
import app.fenvovo.android.data.pendingSelfUpdate
import app.fenvovo.android.install.ApkInstaller
import app.fenvovo.android.install.InstallEvents
import app.fenvovo.android.install.InstallResult
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds the catalog and the install progress. Installed state is re-read on
 * every rebuild rather than tracked here.
 */
class HubViewModel(application: Application) : AndroidViewModel(application) {

    private val repo = CatalogRepository(application)

    /**
     * Stays null until the first load finishes, and again when a load yields no catalog;
     * buildItems then produces an empty list and buildSelfUpdate receives no hub entry.
     */
    private var catalog: Catalog? = null

    /**
     * Holds only non-Idle states: setProgress removes a package on Idle, so a missing key reads as
     * Idle. Hub's own row and the self-update card share one key.
     */
    private val progress = HashMap<String, Progress>()

    /**
     * One job per package; a new startInstall overwrites the entry, and finished jobs stay in the
     * map, so cancelling them has no effect.
     */
    private val jobs = HashMap<String, Job>()

    /**
     * Download callbacks run on an IO thread; posting through this handler keeps writes to the
     * HashMap and LiveData on the main thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _items = MutableLiveData<List<ListItem>>(emptyList())
    val items: LiveData<List<ListItem>> = _items

    private val _loading = MutableLiveData(false)
    val loading: LiveData<Boolean> = _loading

    /** Persistent notice: offline banner or missing-catalog error. */
    private val _notice = MutableLiveData<Int?>(null)
    val notice: LiveData<Int?> = _notice

    /**
     * Each emit replaces the held value, so only the latest event is kept.
     */
    private val _events = MutableLiveData<OneShot<UiEvent>?>()
    val events: LiveData<OneShot<UiEvent>?> = _events

    private val _selfUpdate = MutableLiveData<SelfUpdate?>(null)
    val selfUpdate: LiveData<SelfUpdate?> = _selfUpdate

    init {
        // Collect install results from the process-wide event feed.
        viewModelScope.launch {
            // The collector lives as long as viewModelScope, so results for installs started here
            // arrive even after the starting job ends.
            InstallEvents.results.collect { onInstallResult(it) }
        }
        refresh()
    }

    fun refresh() {
        // A call made while a load is running is dropped, not queued.
        if (_loading.value == true) return
        _loading.value = true
        viewModelScope.launch {
            val result = repo.load()
            catalog = result.catalog
            // With no catalog the error wins; with a catalog served from cache the offline banner
            // shows; a fresh catalog clears the notice.
            _notice.value = when {
                result.catalog == null -> R.string.error_no_catalog
                result.fromCache -> R.string.banner_offline
                else -> null
            }
            rebuild()
            _loading.value = false
        }
    }

    /** Re-read installed state without refetching. */
    fun refreshInstalled() = rebuild()

    /**
     * Checks run in order: busy rows ignore taps, then a failure needing uninstall asks for one,
     * then an up-to-date row opens the app. Any state other than up-to-date starts an install. A
     * Failed entry without needsUninstall falls through, so tapping retries. An up-to-date Hub row
     * does nothing.
     */
    fun onPrimary(row: AppRow) {
        val pkg = row.app.android.packageName
        when {
            row.progress is Progress.Downloading ||
                row.progress is Progress.Verifying ||
                row.progress is Progress.Installing -> Unit
            row.progress is Progress.Failed && row.progress.needsUninstall ->
                emit(UiEvent.Uninstall(pkg))
            row.state == AppState.UP_TO_DATE && !row.isSelf ->
                emit(UiEvent.OpenApp(pkg, row.app.name))
            row.state != AppState.UP_TO_DATE -> startInstall(row.app.android)
        }
    }

    /**
     * Hub's own row is never offered for opening or uninstalling.
     */
    fun onOpenInstalled(row: AppRow) {
        if (row.installed != null && !row.isSelf) {
            emit(UiEvent.OpenApp(row.app.android.packageName, row.app.name))
        }
    }

    fun onUninstall(row: AppRow) {
        if (row.installed != null && !row.isSelf) {
            emit(UiEvent.Uninstall(row.app.android.packageName))
        }
    }

    /**
     * Install or update Hub itself. Progress is keyed by package name, so it is
     * shared with Hub's own row in the list.
     */
    fun onSelfUpdate(update: SelfUpdate) {
        // Unlike onPrimary, the last branch installs whatever the row state is, because a
        // SelfUpdate only exists when an update is pending.
        val pkg = update.release.packageName
        when {
            update.progress is Progress.Downloading ||
                update.progress is Progress.Verifying ||
                update.progress is Progress.Installing -> Unit
            update.progress is Progress.Failed && update.progress.needsUninstall ->
                emit(UiEvent.Uninstall(pkg))
            else -> startInstall(update.release)
        }
    }

    /**
     * Cancel the running install for Hub's package; its progress goes back to Idle.
     */
    fun cancelSelfUpdate(update: SelfUpdate) {
        // The CancellationException handler in startInstall then resets the entry to Idle.
        jobs[update.release.packageName]?.cancel()
    }

    /** Cancels the running install job for this row, if any. */
    fun cancel(row: AppRow) {
        jobs[row.app.android.packageName]?.cancel()
    }

    // ── The lifecycle: download → verify → hand to the installer ─────────

    private fun startInstall(release: AndroidRelease) {
        val pkg = release.packageName
        val ctx = getApplication<Application>()

        // Without install permission, ask the UI to request it first.
        if (!ApkInstaller.canInstall(ctx)) {
            emit(UiEvent.NeedInstallPermission)
            return
        }

        // Set before launching, so the row turns busy at once and repeated taps hit the busy
        // branch in onPrimary.
        setProgress(pkg, Progress.Downloading(0))
        jobs[pkg] = viewModelScope.launch {
            try {
                val apk = withContext(Dispatchers.IO) {
                    var lastPercent = -1
                    // The lambda lets the downloader poll cancellation. Percent is done*100/total;
                    // 512 of 2048 bytes gives 25.
                    Downloader.download(ctx, release, { !isActive }) { done, total ->
                        val pct = (done * 100 / total).toInt()
                        // One update per integer percent, posted to the main
                        // thread and applied only while this package is still
                        // downloading, so a late post cannot revive a cleared
                        // or replaced progress entry.
                        if (pct != lastPercent) {
                            lastPercent = pct
                            mainHandler.post {
                                if (progress[pkg] is Progress.Downloading) {
                                    setProgress(pkg, Progress.Downloading(pct))
                                }
                            }
                        }
                    }
                }
                // If cancel lands after the download ends, this throws before any install session
                // starts.
                ensureActive()
                // The entry stays Installing until onInstallResult receives a result for this
                // package.
                setProgress(pkg, Progress.Installing)
                withContext(Dispatchers.IO) {
                    ApkInstaller.install(ctx, apk, pkg)
                }
                // Success/CANCELLED/failure arrive async via InstallEvents;
                // the progress entry stays busy until a result comes in.
            } catch (e: CancellationException) {
                // Rethrown so the coroutine completes as cancelled rather than swallowing the
                // cancellation.
                setProgress(pkg, Progress.Idle)
                throw e
            } catch (e: DownloadError.BadHost) {
                fail(pkg, ctx.getString(R.string.msg_bad_host))
            } catch (e: DownloadError.HashMismatch) {
                fail(pkg, ctx.getString(R.string.msg_hash_mismatch))
            } catch (e: IOException) {
                // A download stopped by cancel() ends in DownloadError.Failed("cancelled"), which
                // withContext rethrows as it is: that job also goes back to Idle.
                if (!isActive) setProgress(pkg, Progress.Idle)
                else fail(pkg, ctx.getString(R.string.msg_download_failed, e.message ?: "unknown error"))
            } catch (e: SecurityException) {
                fail(pkg, ctx.getString(R.string.msg_session_failed, e.message ?: "not allowed"))
            } catch (e: IllegalStateException) {
                fail(pkg, ctx.getString(R.string.msg_session_failed, e.message ?: "unknown error"))
            }
        }
    }

    /**
     * Builds a display name: Hub's own package uses the app name, others use the catalog entry,
     * and unknown packages fall back to the raw package name.
     */
    internal fun onInstallResult(r: InstallResult) {
        val ctx = getApplication<Application>()
        val name = if (r.packageName == ctx.packageName) {
            ctx.getString(R.string.app_name)
        } else {
            catalog?.apps?.firstOrNull {
                it.android.packageName == r.packageName
            }?.name ?: r.packageName
        }
        when (r.kind) {
            InstallResult.Kind.SUCCESS -> {
                // Success clears the progress entry; the row re-derives its
                // state on rebuild.
                setProgress(r.packageName, Progress.Idle)
                emit(UiEvent.Message(ctx.getString(R.string.msg_installed, name)))
            }

            InstallResult.Kind.CANCELLED -> {
                setProgress(r.packageName, Progress.Idle)
                emit(UiEvent.Message(ctx.getString(R.string.msg_cancelled)))
            }

            // needsUninstall makes the next primary tap emit Uninstall instead of retrying.
            InstallResult.Kind.INCOMPATIBLE ->
                setProgress(r.packageName, Progress.Failed(ctx.getString(R.string.msg_incompatible), needsUninstall = true))

            InstallResult.Kind.STORAGE ->
                setProgress(r.packageName, Progress.Failed(ctx.getString(R.string.msg_storage)))

            InstallResult.Kind.OTHER ->
                setProgress(
                    r.packageName,
                    Progress.Failed(
                        ctx.getString(R.string.msg_refused, r.detail.ifBlank { "unknown reason" }),
                    ),
                )
        }
    }

    private fun fail(pkg: String, message: String) =
        setProgress(pkg, Progress.Failed(message))

    private fun setProgress(pkg: String, p: Progress) {
        // Removing the key on Idle keeps the map limited to busy or failed packages.
        if (p is Progress.Idle) progress.remove(pkg) else progress[pkg] = p
        // Every progress change rebuilds the whole list, which queries installed state for each
        // catalog app again.
        rebuild()
    }

    private fun emit(e: UiEvent) {
        _events.value = OneShot(e)
    }

    private fun rebuild() {
        _items.value = buildItems()
        _selfUpdate.value = buildSelfUpdate()
    }

    /**
     * Hub's pending update, if any. Its progress is the entry for Hub's own
     * package name, the same one its list row uses.
     */
    private fun buildSelfUpdate(): SelfUpdate? {
        val ctx = getApplication<Application>()
        val installedCode = InstalledApps.find(ctx, ctx.packageName)?.versionCode
        // pendingSelfUpdate decides whether an update exists; null hides the card entirely.
        val pending = pendingSelfUpdate(catalog?.hub, ctx.packageName, installedCode) ?: return null
        // A missing install is reported as version code 0.
        return SelfUpdate(
            pending,
            installedCode ?: 0L,
            progress[ctx.packageName] ?: Progress.Idle,
        )
    }

    private fun buildItems(): List<ListItem> {
        val ctx = getApplication<Application>()
        val apps = catalog?.apps.orEmpty()
        val rows = apps.map { app ->
            AppRow(
                app = app,
                installed = InstalledApps.find(ctx, app.android.packageName),
                progress = progress[app.android.packageName] ?: Progress.Idle,
                isSelf = app.android.packageName == ctx.packageName,
            )
        }
        // Any channel other than exactly "stable" is placed in the beta section.
        val stable = rows.filter { it.app.channel == "stable" }
        val beta = rows.filter { it.app.channel != "stable" }
        // A section's header is added only when the section has rows, so an empty catalog yields
        // an empty list.
        return buildList {
            if (stable.isNotEmpty()) {
                add(ListItem.Header(R.string.section_apps))
                stable.forEach { add(ListItem.App(it)) }
            }
            if (beta.isNotEmpty()) {
                add(ListItem.Header(R.string.section_beta))
                beta.forEach { add(ListItem.App(it)) }
            }
        }
    }
}
