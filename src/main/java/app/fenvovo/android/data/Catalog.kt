package app.fenvovo.android.data

/** The whole catalog. [hub] is Hub's own release, or null when the catalog lists none. */
data class Catalog(
    val generated: String,
    val apps: List<HubApp>,
    val hub: AndroidRelease? = null,
)
