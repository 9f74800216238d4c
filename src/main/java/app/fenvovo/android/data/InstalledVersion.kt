/*
 * Carries an installed package's version name and code, as built by InstalledApps.find.
 */
package app.fenvovo.android.data

/**
 * versionName is empty when the device reports none; versionCode is the long code.
 */
data class InstalledVersion(val versionName: String, val versionCode: Long)
