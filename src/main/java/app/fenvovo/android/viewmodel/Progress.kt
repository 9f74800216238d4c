/*
 * Install progress states: Downloading carries a percent, and Failed carries a message plus an
 * uninstall flag that defaults to false.
 */
package app.fenvovo.android.viewmodel

sealed class Progress {
    object Idle : Progress()
    data class Downloading(val percent: Int) : Progress()
    object Verifying : Progress()
    object Installing : Progress()
    data class Failed(val message: String, val needsUninstall: Boolean = false) : Progress()
}
