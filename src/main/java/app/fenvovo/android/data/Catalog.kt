package app.fenvovo.android.data

/** The whole catalog. [hub] is Hub's own release, or null when the catalog lists none. */
data class Catalog(
    val generated: String,
    val apps: List<HubApp>,
    val hub: AndroidRelease? = null,
)

/**
 * The Hub release the launcher should offer to install, or null.
 *
 * Only ever advertises Hub's own package, and only when it is strictly newer than what's installed.
 *
 * Pure: the caller resolves Hub's own installed versionCode and hands it in.
 */
fun pendingSelfUpdate(hub: AndroidRelease?, ownPackage: String, installedCode: Long?): AndroidRelease? =
    if (hub == null || installedCode == null) null
    else if (hub.packageName != ownPackage) null
    else hub.takeIf { it.versionCode > installedCode }
