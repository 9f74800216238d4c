package app.fenvovo.android

import android.app.Application
import app.fenvovo.android.update.HubPrefs
import app.fenvovo.android.update.Notifier
import app.fenvovo.android.update.UpdateScheduler

/**
 * Process-scoped wiring. Creates the notification channel and, if update notifications are
 * switched on, schedules the periodic update check.
 */
class FenvoVoApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // Created on every start, so the channel exists before the scheduled check can post to it.
        Notifier.createChannel(this)
        if (HubPrefs.notifyUpdates(this)) UpdateScheduler.schedulePeriodic(this)
    }
}
