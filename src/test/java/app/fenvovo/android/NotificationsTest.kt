/*
 * Checks the notify switch against HubPrefs, the JobScheduler and the notification manager, and
 * runs UpdateCheckService by hand to see what Notifier posts. runCheck starts the job with empty
 * parameters and waits for jobFinished, so each check's counting is complete before its
 * notification is read.
 */
package app.fenvovo.android

import android.Manifest
import android.app.NotificationManager
import android.app.job.JobParameters
import android.app.job.JobScheduler
import android.content.Context
import android.content.pm.PackageManager
import app.fenvovo.android.update.HubPrefs
import app.fenvovo.android.update.Notifier
import app.fenvovo.android.update.UpdateCheckService
import app.fenvovo.android.update.UpdateScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow

/** The notify switch and the periodic update check. */
@RunWith(RobolectricTestRunner::class)
class NotificationsTest {
    @get:Rule val standIn = StandIn()

    private val app = RuntimeEnvironment.getApplication()
    private val jobs = app.getSystemService(Context.JOB_SCHEDULER_SERVICE) as JobScheduler
    private val notifications = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    @Test fun switchSavesTheSettingAndSchedulesOrCancelsTheCheck() {
        standIn.write("apps.json", catalog())
        // With the notification permission granted no request is made, and the switch takes effect
        // on the click.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val (_, b) = startHub()

        b.notifySwitch.performClick()
        assertTrue(HubPrefs.notifyUpdates(app))
        assertNotNull(jobs.getPendingJob(UpdateScheduler.JOB_ID))

        // A posted notification has to go when the switch is turned off.
        Notifier.post(app, 1)
        b.notifySwitch.performClick()
        assertFalse(HubPrefs.notifyUpdates(app))
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB_ID))
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun deniedPermissionTurnsTheSwitchBackOff() {
        standIn.write("apps.json", catalog())
        val (activity, b) = startHub()

        // Without the grant the click asks for POST_NOTIFICATIONS. A denial turns the switch back
        // off, saves nothing, schedules nothing and shows notify_denied.
        b.notifySwitch.performClick()
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        waitFor { !b.notifySwitch.isChecked }

        assertFalse(HubPrefs.notifyUpdates(app))
        assertNull(jobs.getPendingJob(UpdateScheduler.JOB_ID))
        assertTrue(texts(activity.window.decorView).contains(app.getString(R.string.notify_denied)))
    }

    private fun runCheck() {
        val service = Robolectric.setupService(UpdateCheckService::class.java)
        // Shadow.newInstanceOf builds a JobParameters, which has no public constructor.
        service.onStartJob(Shadow.newInstanceOf(JobParameters::class.java))
        waitFor { shadowOf(service).isJobFinished }
    }

    @Test fun checkPostsOneNotificationThatOpensTheHubAndGoesWhenItIsShown() {
        // a is installed at 4 against 5 and counts; b is at its catalog code 2 and does not, so
        // the title takes the singular form for 1.
        standIn.write("apps.json", catalog(app("a", standIn.release("example.a", 5, "a.apk")), app("b", standIn.release("example.b", 2, "b.apk"))))
        install("example.a", 4)
        install("example.b", 2)
        runCheck()

        val posted = notifications.allNotifications.single()
        assertEquals("1 update available", posted.extras.getString("android.title"))
        assertEquals(MainActivity::class.java.name, shadowOf(posted.contentIntent).savedIntent.component!!.className)

        // Opening the hub clears the notification.
        startHub()
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test fun checkCountsHubsOwnReleaseOnceAndNothingThatIsNotNewer() {
        // Hub's release 7 appears both as a card and as hub. UpdateCheckService skips Hub's
        // package among the apps, so with a up to date the count is 1, not 2.
        val hub = standIn.release(app.packageName, 7, "hub.apk")
        standIn.write("apps.json", catalog(app("hub", hub), app("a", standIn.release("example.a", 5, "a.apk")), hub = hub))
        install("example.a", 5)
        runCheck()
        assertEquals("1 update available", notifications.allNotifications.single().extras.getString("android.title"))

        Notifier.cancel(app)
        // Hub's release 6 equals the installed version and a is current, so the count is 0 and
        // nothing is posted.
        standIn.write("apps.json", catalog(app("a", standIn.release("example.a", 5, "a.apk")), hub = standIn.release(app.packageName, 6, "hub.apk")))
        runCheck()
        assertTrue(notifications.allNotifications.isEmpty())
    }
}
