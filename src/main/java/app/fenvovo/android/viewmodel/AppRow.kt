/*
 * Pairs a hub app with its installed version and progress; state is recomputed on each read rather
 * than stored.
 */
package app.fenvovo.android.viewmodel

import app.fenvovo.android.data.HubApp
import app.fenvovo.android.data.InstalledVersion

data class AppRow(
    val app: HubApp,
    val installed: InstalledVersion?,
    val progress: Progress,
    val isSelf: Boolean,
) {
    val state: AppState
        get() = when {
            installed == null -> AppState.NOT_INSTALLED
            // Example: installed code 5 against hub code 7 gives UPDATE_AVAILABLE; an equal or
            // higher code falls through to UP_TO_DATE.
            installed.versionCode < app.android.versionCode -> AppState.UPDATE_AVAILABLE
            else -> AppState.UP_TO_DATE
        }
}
