/*
 * Writes an APK into a PackageInstaller session and commits it; the outcome arrives later as a
 * broadcast to InstallResultReceiver. The file is streamed in as base.apk and flushed before the
 * commit, and any exception abandons the session and is rethrown.
 */
package app.fenvovo.android.install

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Build
import java.io.File

object ApkInstaller {

    const val EXTRA_PACKAGE = "app.fenvovo.android.PACKAGE"

    /**
     * Only reports whether the user lets this app request installs; install does not call it.
     */
    fun canInstall(context: Context) = context.packageManager.canRequestPackageInstalls()

    /**
     * Installs an APK through a [PackageInstaller] session. The result is delivered to
     * [InstallResultReceiver], which posts to [InstallEvents].
     */
    fun install(context: Context, apk: File, packageName: String) {
        val installer = context.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
            setAppPackageName(packageName)
            setSize(apk.length())
        }
        val sessionId = installer.createSession(params)
        // A session that fails before its commit is abandoned, so it keeps no staged storage.
        try {
            installer.openSession(sessionId).use { session ->
                apk.inputStream().use { input ->
                    session.openWrite("base.apk", 0, apk.length()).use { out ->
                        input.copyTo(out)
                        session.fsync(out)
                    }
                }
                val intent = Intent(context, InstallResultReceiver::class.java).putExtra(EXTRA_PACKAGE, packageName)
                // The installer adds status extras to the broadcast, so on Android 12 and later
                // the PendingIntent must be mutable.
                val flags = PendingIntent.FLAG_UPDATE_CURRENT or
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0)
                // Using the session id as the request code keeps each session's PendingIntent
                // distinct, so FLAG_UPDATE_CURRENT cannot overwrite another session's package
                // extra.
                val pending = PendingIntent.getBroadcast(context, sessionId, intent, flags)
                session.commit(pending.intentSender)
            }
        } catch (e: Exception) {
            installer.abandonSession(sessionId)
            throw e
        }
    }
}
