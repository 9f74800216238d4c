package app.fenvovo.android.data

import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.pm.PackageInfoCompat

/** What the device reports about a package, for comparing against the catalogue. */
object InstalledApps {

    /** Null when the package isn't installed at all. */
    fun find(context: Context, packageName: String): InstalledVersion? =
        try {
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // versionName may be null on the device and becomes "". getLongVersionCode folds
            // versionCodeMajor in where the platform has it.
            InstalledVersion(
                versionName = info.versionName ?: "",
                versionCode = PackageInfoCompat.getLongVersionCode(info),
            )
        } catch (_: PackageManager.NameNotFoundException) {
            null
        }
}
