package app.fenvovo.android.data

/**
 * catalog is null only when neither the network nor the cache gave a readable one.
 */
data class CatalogResult(
    val catalog: Catalog?,
    /** True when a fresh copy couldn't be loaded, so any catalog shown comes from the cache. */
    val fromCache: Boolean,
    /** Why a fresh copy couldn't be shown (null after a successful network load). */
    val error: String?,
)
