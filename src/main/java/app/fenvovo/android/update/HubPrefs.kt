package app.fenvovo.android.update

import android.content.Context

/** The user's settings. Update notifications stay off until the user turns them on. */
object HubPrefs {
    private const val FILE = "hub"
    private const val KEY_NOTIFY = "notify_updates"

    private fun prefs(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun notifyUpdates(context: Context): Boolean = prefs(context).getBoolean(KEY_NOTIFY, false)

    fun setNotifyUpdates(context: Context, on: Boolean) {
        prefs(context).edit().putBoolean(KEY_NOTIFY, on).apply()
    }
}
