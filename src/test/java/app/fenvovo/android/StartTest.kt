/*
 * Robolectric tests that start the app against a local HTTPS server serving stubs/sample, then
 * check the hub screen, an install and the update job. The StandIn rule starts that server before
 * each test and stops it after. Both tests share the one Application and its JobScheduler. The
 * first test's steps must run in order: tapping Install commits a session, install() records the
 * package on the device, and answer() delivers the installer's success status that the final
 * message reports.
 */
package app.fenvovo.android

import android.app.NotificationManager
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageInstaller
import app.fenvovo.android.ui.HubFragment
import app.fenvovo.android.update.HubPrefs
import app.fenvovo.android.update.UpdateScheduler
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app's start, on the sample catalog in stubs/sample (the README's start command). */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val standIn = StandIn(File("stubs/sample"))

    private val app = RuntimeEnvironment.getApplication() as FenvoVoApp
    private val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler

    @Test fun startsOnTheHubScreenWithTheSampleCatalog() {
        assertNotNull((app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotificationChannel("updates"))
        // With the notify switch off, as asserted below, starting the app leaves no update check
        // scheduled.
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB_ID))

        val (activity, b) = startHub()
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.container) is HubFragment)
        // The whole screen is printed only to make it readable in test output; the asserts below
        // check the same texts.
        val screen = listOf(b.title.text.toString(), b.notifySwitch.text.toString()) + texts(b.selfUpdate) + rows(b.list)
        println(screen.joinToString("\n", "--- the hub screen ---\n"))

        assertEquals("Hub", b.title.text.toString())
        assertFalse(b.notifySwitch.isChecked)
        assertEquals(
            listOf(
                "Apps",
                "A | Aity Notes | Plain notes that stay on the device | Not installed · 1.2.0 (3) | Install",
                "H | Hub | Installs and updates these apps | This app · 1.3.0 (6) | Update",
                "Beta",
                "A | Aity Sketch | Quick drawings | Not installed · 0.9.0-beta (2) | Install",
            ),
            rows(b.list),
        )
        assertEquals(listOf("Hub 1.4.0 (7) is available", "Installed version: 6", "Update Hub"), texts(b.selfUpdate))

        // An install from the sample catalog: its APK passes the size and hash checks.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        click(b, "Install")
        // Marks the package as present at versionCode 3, as the device would after a successful
        // install, before that status is answered.
        install("example.aity.notes", 3)
        answer(PackageInstaller.STATUS_SUCCESS)
        println(texts(activity.window.decorView).last())
        assertEquals("Aity Notes installed", texts(activity.window.decorView).last())
    }

    @Test fun schedulesTheCheckAtStartOnlyWhenSwitchedOn() {
        HubPrefs.setNotifyUpdates(app, true)
        // The Application was already created before the test set the preference, so onCreate runs
        // again to see the switch on.
        app.onCreate()
        val job = jobs.getPendingJob(UpdateScheduler.JOB_ID)!!
        assertTrue(job.isPeriodic)
        assertEquals("app.fenvovo.android.update.UpdateCheckService", job.service.className)
    }
}
