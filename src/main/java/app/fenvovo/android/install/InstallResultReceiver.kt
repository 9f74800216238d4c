/*
 * Turns a session-commit broadcast into an InstallResult posted to InstallEvents, or starts the
 * system confirmation screen when the user must approve. Broadcasts without the package extra are
 * dropped, and statuses that are not matched directly are sorted by their message text.
 */
package app.fenvovo.android.install

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller

/** Receives the result of a [android.content.pm.PackageInstaller] session commit. */
class InstallResultReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val pkg = intent.getStringExtra(ApkInstaller.EXTRA_PACKAGE) ?: return
        // Defaulting to STATUS_FAILURE sends a broadcast with no status through classifyOther
        // instead of treating it as success.
        val status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS,
            PackageInstaller.STATUS_FAILURE,
        )
        val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()

        when (status) {
            // No result is posted for this status. The confirmation is started with
            // FLAG_ACTIVITY_NEW_TASK because a receiver's context is not an activity, and a
            // missing intent is ignored.
            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                confirm?.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                if (confirm != null) context.startActivity(confirm)
            }
            PackageInstaller.STATUS_SUCCESS ->
                InstallEvents.post(InstallResult(pkg, InstallResult.Kind.SUCCESS, message))
            PackageInstaller.STATUS_FAILURE_ABORTED ->
                InstallEvents.post(InstallResult(pkg, InstallResult.Kind.CANCELLED, message))
            PackageInstaller.STATUS_FAILURE_INCOMPATIBLE, PackageInstaller.STATUS_FAILURE_CONFLICT ->
                InstallEvents.post(InstallResult(pkg, InstallResult.Kind.INCOMPATIBLE, message))
            PackageInstaller.STATUS_FAILURE_STORAGE ->
                InstallEvents.post(InstallResult(pkg, InstallResult.Kind.STORAGE, message))
            else -> InstallEvents.post(InstallResult(pkg, classifyOther(message), message))
        }
    }

    /**
     * The substring checks are case-sensitive: a message containing UPDATE_INCOMPATIBLE maps to
     * INCOMPATIBLE, and an empty message gives OTHER.
     */
    private fun classifyOther(message: String): InstallResult.Kind = when {
        message.contains("UPDATE_INCOMPATIBLE") || message.contains("signatures do not match") ->
            InstallResult.Kind.INCOMPATIBLE
        else -> InstallResult.Kind.OTHER
    }
}
