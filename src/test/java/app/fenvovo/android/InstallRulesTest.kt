/*
 * Calls Downloader, ApkInstaller, InstallResultReceiver and pendingSelfUpdate directly, without
 * the screen. The downloader test changes one field at a time of a release that matches 200_000
 * served bytes, so each refusal has a single cause and must leave the apks cache empty. The
 * receiver test sends platform status extras and collects what InstallEvents emits.
 */
package app.fenvovo.android

import android.content.Intent
import android.content.pm.PackageInstaller
import app.fenvovo.android.data.AndroidRelease
import app.fenvovo.android.data.DownloadError
import app.fenvovo.android.data.Downloader
import app.fenvovo.android.data.pendingSelfUpdate
import app.fenvovo.android.install.ApkInstaller
import app.fenvovo.android.install.InstallEvents
import app.fenvovo.android.install.InstallResult
import app.fenvovo.android.install.InstallResult.Kind
import app.fenvovo.android.install.InstallResultReceiver
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Downloader's guards, the installer status mapping and when Hub offers its own update. */
@RunWith(RobolectricTestRunner::class)
class InstallRulesTest {
    @get:Rule val standIn = StandIn()

    private val app = RuntimeEnvironment.getApplication()
    private val bytes = ByteArray(200_000) { (it % 13).toByte() }
    /**
     * The release matches the bytes exactly in length and sha256, so only the field a test changes
     * can make a download fail.
     */
    private val release = AndroidRelease("example.a", "1", 1, "https://apps.example/a.apk", sha256(bytes), bytes.size.toLong(), "", null)

    /**
     * isNullOrEmpty also accepts an apks directory that does not exist, because File.list returns
     * null then.
     */
    private fun refused(release: AndroidRelease): DownloadError {
        try {
            Downloader.download(app, release, { false }) { _, _ -> }
        } catch (e: DownloadError) {
            assertTrue(File(app.cacheDir, "apks").list().isNullOrEmpty())
            return e
        }
        // To Kotlin, fail returns normally, so the throw is what gives the function its
        // DownloadError return type.
        fail("downloaded")
        throw AssertionError()
    }

    @Test fun downloaderChecksHostSizeAndHashAndKeepsNoPartialFile() {
        File(standIn.dir, "a.apk").writeBytes(bytes)
        assertTrue(refused(release.copy(url = "https://elsewhere.example/a.apk")) is DownloadError.BadHost)
        // A published size 1 below the 200_000 served bytes reads as the file being larger, and 1
        // above reads as it being smaller.
        assertEquals("file is larger than published", refused(release.copy(size = bytes.size - 1L)).message)
        assertEquals("file is smaller than published", refused(release.copy(size = bytes.size + 1L)).message)
        assertTrue(refused(release.copy(sha256 = "0".repeat(64))) is DownloadError.HashMismatch)
        assertTrue(Downloader.download(app, release, { false }) { _, _ -> }.readBytes().contentEquals(bytes))
    }

    @Test fun installerAbandonsTheSessionOfAnUnreadableApk() {
        try {
            // The file does not exist, so writing into the session fails; the session must then be
            // abandoned, not left open.
            ApkInstaller.install(app, File(app.cacheDir, "missing.apk"), "example.a")
            fail("installed")
        } catch (e: FileNotFoundException) {
            assertTrue(app.packageManager.packageInstaller.mySessions.isEmpty())
        }
    }

    @Test fun installerStatusesMapToResultKinds() {
        val results = mutableListOf<InstallResult>()
        // Unconfined starts the collector at once on this thread, so it is subscribed before the
        // first onReceive.
        val collecting = CoroutineScope(Dispatchers.Unconfined).launch { InstallEvents.results.collect { results += it } }
        fun receive(status: Int?, message: String = "", pkg: String? = "example.a") = InstallResultReceiver().onReceive(
            app,
            Intent().putExtra(ApkInstaller.EXTRA_PACKAGE, pkg).putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, message)
                .apply { if (status != null) putExtra(PackageInstaller.EXTRA_STATUS, status) },
        )
        receive(PackageInstaller.STATUS_SUCCESS)
        receive(PackageInstaller.STATUS_FAILURE_ABORTED)
        receive(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        receive(PackageInstaller.STATUS_FAILURE_CONFLICT)
        // A plain failure whose message names an update incompatibility also counts as
        // INCOMPATIBLE, as CONFLICT does.
        receive(PackageInstaller.STATUS_FAILURE, "INSTALL_FAILED_UPDATE_INCOMPATIBLE: signatures do not match")
        receive(PackageInstaller.STATUS_FAILURE_STORAGE)
        // No status extra at all maps to OTHER and keeps the message as detail.
        receive(null, "blocked")
        // Eight status calls plus the pending one give seven kinds, because this success without a
        // package and the pending-user-action call add none.
        receive(PackageInstaller.STATUS_SUCCESS, pkg = null)
        // For pending user action the receiver starts the confirm intent instead of emitting. It
        // needs FLAG_ACTIVITY_NEW_TASK because a receiver has no activity task.
        val confirm = Intent("android.content.pm.action.CONFIRM_INSTALL")
        InstallResultReceiver().onReceive(
            app,
            Intent().putExtra(ApkInstaller.EXTRA_PACKAGE, "example.a")
                .putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION).putExtra(Intent.EXTRA_INTENT, confirm),
        )
        collecting.cancel()

        assertEquals(
            listOf(Kind.SUCCESS, Kind.CANCELLED, Kind.INCOMPATIBLE, Kind.INCOMPATIBLE, Kind.INCOMPATIBLE, Kind.STORAGE, Kind.OTHER),
            results.map { it.kind },
        )
        assertEquals("blocked", results.last().detail)
        val started = shadowOf(app).nextStartedActivity
        assertEquals(confirm.action, started.action)
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    /**
     * The release is offered only when it is Hub's own package and its versionCode is above the
     * installed one: 7 over 6 is offered, 7 over 7 is not.
     */
    @Test fun hubOffersOnlyItsOwnNewerRelease() {
        val own = release.copy(packageName = app.packageName, versionCode = 7)
        assertEquals(own, pendingSelfUpdate(own, app.packageName, 6))
        assertNull(pendingSelfUpdate(own, app.packageName, 7))
        assertNull(pendingSelfUpdate(own.copy(packageName = "example.other"), app.packageName, 6))
        assertNull(pendingSelfUpdate(null, app.packageName, 6))
    }
}
