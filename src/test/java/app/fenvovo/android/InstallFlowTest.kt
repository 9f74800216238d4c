/*
 * Each test writes a catalog, starts the hub and presses a card's buttons, then follows the
 * install through the download, the PackageInstaller session and the installer's answer. seen
 * records every progress state that the view model's first app card passes through. That lets the
 * tests wait on and assert intermediate states as well as the final rows, dialogs and started
 * intents.
 */
package app.fenvovo.android

import android.content.Intent
import android.content.pm.PackageInstaller
import android.provider.Settings
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import app.fenvovo.android.databinding.FragmentHubBinding
import app.fenvovo.android.viewmodel.HubViewModel
import app.fenvovo.android.viewmodel.ListItem
import app.fenvovo.android.viewmodel.Progress
import java.io.File
import java.io.RandomAccessFile
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Install, update, cancel and Hub's self-update, from the card's buttons to the installer's answer. */
@RunWith(RobolectricTestRunner::class)
// With native graphics the window is shown, as on a device, so its views count as visible to the user.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class InstallFlowTest {
    @get:Rule val standIn = StandIn()

    private val app = RuntimeEnvironment.getApplication()
    private val installer = app.packageManager.packageInstaller
    /**
     * Filled by the observer set in show and never cleared; JUnit builds a new instance per test,
     * so each test reads only its own entries.
     */
    private val seen = mutableListOf<Progress>()

    private fun show(catalog: String, canInstall: Boolean = true): FragmentHubBinding {
        standIn.write("apps.json", catalog)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(canInstall)
        val (activity, b) = startHub()
        val fragment = activity.supportFragmentManager.findFragmentById(R.id.container)!!
        // observeForever keeps recording without a lifecycle owner for the rest of the test.
        ViewModelProvider(fragment).get(HubViewModel::class.java).items.observeForever { items ->
            items.filterIsInstance<ListItem.App>().firstOrNull()?.let { seen += it.row.progress }
        }
        return b
    }

    /**
     * When Hub may not request installs, Install asks first. Its positive button opens the
     * unknown-sources settings for Hub's own package, and no session is opened.
     */
    @Test fun installAsksForThePermissionFirst() {
        val b = show(catalog(app("a", standIn.release("example.a", 5, "a.apk"))), canInstall = false)
        click(b, "Install")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val started = started()!!
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.action)
        assertEquals("package:app.fenvovo.android", started.dataString)
        assertTrue(installer.allSessions.isEmpty())
    }

    @Test fun updateDownloadsVerifiesAndInstalls() {
        install("example.a", 4)
        // 300_000 bytes are enough for a progress between 1 and 99 percent to be observed.
        val b = show(catalog(app("a", standIn.release("example.a", 5, "a.apk", ByteArray(300_000) { (it % 7).toByte() }))))
        click(b, "Update")
        val session = committed()
        assertEquals("example.a", session.appPackageName)
        // The package is installed at 5 before the success answer, so the refreshed card reads 1.5
        // (5) and Open.
        install("example.a", 5)
        answer(PackageInstaller.STATUS_SUCCESS, session = session)
        assertTrue(seen.any { it is Progress.Downloading && it.percent in 1..99 })
        assertTrue(seen.contains(Progress.Installing))
        assertTrue(texts(b.root.rootView).contains("App a installed"))
        assertEquals("A | App a | About a | Installed 1.5 (5) | Open", rows(b.list)[1])
    }

    @Test fun aBadDownloadShowsItsMessageWithRetryAndLeavesNoFile() {
        val b = show(catalog(app("a", standIn.release("example.a", 5, "a.apk"))))
        val apk = File(standIn.dir, "a.apk")
        val good = apk.readBytes()
        // Same length with wrong contents: the size check passes, the hash check fails, and the
        // partial file is removed.
        apk.writeBytes(ByteArray(good.size))
        click(b, "Install")
        waitFor { seen.last() is Progress.Failed }
        assertEquals("A | App a | About a | Not installed · 1.5 (5) | ${app.getString(R.string.msg_hash_mismatch)} | Retry", rows(b.list)[1])
        assertTrue(File(app.cacheDir, "apks").list()!!.isEmpty())

        // A missing file gives a 404 from the server, shown with its host; restoring the bytes
        // lets Retry reach a committed session.
        apk.delete()
        click(b, "Retry")
        waitFor { (seen.last() as? Progress.Failed)?.message == "Download failed: apps.example answered 404" }
        apk.writeBytes(good)
        click(b, "Retry")
        assertEquals("example.a", committed().appPackageName)
    }

    @Test fun cancelStopsTheDownloadAndHandsNothingOn() {
        // setLength makes a 209_715_200-byte file, the largest size the catalog accepts, so the
        // download is still running when Cancel appears.
        RandomAccessFile(File(standIn.dir, "big.apk"), "rw").use { it.setLength(209_715_200) }
        val b = show(
            catalog(
                app("a", """{"package":"example.a","versionName":"2.0","versionCode":5,"url":"https://apps.example/big.apk","sha256":"${"0".repeat(64)}","size":209715200}"""),
            ),
        )
        click(b, "Install")
        waitFor { rows(b.list); b.list.getChildAt(1).findViewById<TextView>(R.id.cancel)!!.isShown }
        // After Cancel the card returns to Idle with Install, and neither a session nor a cached
        // file is left.
        click(b, "Cancel")
        waitFor { seen.last() == Progress.Idle }
        assertEquals("A | App a | About a | Not installed · 2.0 (5) | Install", rows(b.list)[1])
        assertTrue(installer.allSessions.isEmpty())
        assertTrue(File(app.cacheDir, "apks").list()!!.isEmpty())
    }

    @Test fun hubUpdatesItselfFromItsCard() {
        // Hub's release 7 is listed both as a card and as Hub's own update against installed 6. An
        // incompatible answer shows its message in both places and offers Uninstall first.
        val hub = standIn.release(app.packageName, 7, "hub.apk")
        val b = show(catalog(app("hub", hub), hub = hub))
        b.selfAction.performClick()
        answer(PackageInstaller.STATUS_FAILURE_INCOMPATIBLE)
        val incompatible = app.getString(R.string.msg_incompatible)
        assertEquals(listOf("Hub 1.7 (7) is available", "Installed version: 6", incompatible, "Uninstall first"), texts(b.selfUpdate))
        assertEquals("A | App hub | About hub | This app · 1.3.0 (6) | $incompatible | Uninstall first", rows(b.list)[1])

        // The second press uninstalls Hub itself.
        b.selfAction.performClick()
        val started = started()!!
        assertEquals(Intent.ACTION_DELETE, started.action)
        assertEquals("package:app.fenvovo.android", started.dataString)
    }
}
