/*
 * UI events: a text message, a request for install permission, or an uninstall or open action
 * naming a package.
 */
package app.fenvovo.android.viewmodel

sealed class UiEvent {
    data class Message(val text: String) : UiEvent()
    object NeedInstallPermission : UiEvent()
    data class Uninstall(val packageName: String) : UiEvent()
    data class OpenApp(val packageName: String, val name: String) : UiEvent()
}
