/*
 * One install outcome for a package, with the installer's message as detail.
 */
package app.fenvovo.android.install

data class InstallResult(
    val packageName: String,
    val kind: Kind,
    val detail: String,
) {
    enum class Kind { SUCCESS, CANCELLED, INCOMPATIBLE, STORAGE, OTHER }
}
