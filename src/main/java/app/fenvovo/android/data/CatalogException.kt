package app.fenvovo.android.data

/** The published file can't be trusted (unreadable, wrong schema, malformed) — distinct from a network miss. */
class CatalogException(message: String) : Exception(message)
