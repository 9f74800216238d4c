package app.fenvovo.android.data

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Parses the published catalog and refuses anything that could be turned into arbitrary code
 * execution.
 *
 * Every entry is re-checked here, and anything malformed is *dropped* rather than followed:
 *
 *  - the APK URL must start with [ALLOWED_PREFIX] — no third party, no plaintext,
 *  - the package name must be a valid Android one,
 *  - there must be a real SHA-256,
 *  - the size must be positive and at most [MAX_APK_BYTES],
 *  - a non-positive version code is rejected.
 */
object CatalogParser {

    /** The only schema this build understands. */
    const val SUPPORTED_SCHEMA = 1

    /** APKs come from this prefix and nowhere else. */
    const val ALLOWED_PREFIX = "https://apps.example/"

    /** Bound what a hostile or broken file can make us allocate or install. */
    const val MAX_APK_BYTES = 200L * 1024 * 1024

    /**
     * Needs two or more dot-separated segments, each starting with a letter: "com.example"
     * matches, "example" and "com.1x" don't.
     */
    private val PACKAGE = Regex("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+")
    private val HEX64 = Regex("[0-9a-f]{64}")

    /** Throws [CatalogException] only for a document that can't be used at all. */
    @Throws(CatalogException::class)
    fun parse(json: String): Catalog {
        val root = try {
            JSONObject(json)
        } catch (e: JSONException) {
            throw CatalogException("The app list isn't valid JSON")
        }

        // A missing or non-numeric schema becomes -1, which never equals SUPPORTED_SCHEMA, so it
        // is refused like a wrong version.
        val schema = root.optInt("schema", -1)
        if (schema != SUPPORTED_SCHEMA) {
            throw CatalogException(
                "The app list uses format $schema; this version of Hub understands $SUPPORTED_SCHEMA. " +
                    "Update Hub.",
            )
        }

        val list = root.optJSONArray("apps") ?: throw CatalogException("The app list has no apps")
        val apps = mutableListOf<HubApp>()
        for (i in 0 until list.length()) {
            // Non-object entries are skipped; one bad entry never fails the whole catalog.
            val obj = list.optJSONObject(i) ?: continue
            parseApp(obj)?.let(apps::add)
        }

        // A malformed hub release becomes null rather than an error, so the app list stays usable.
        val hub = root.optJSONObject("hub")?.optJSONObject("android")?.let(::parseRelease)
        return Catalog(generated = root.optString("generated", ""), apps = apps, hub = hub)
    }

    /** One app, or null if its Android release can't be trusted. */
    private fun parseApp(obj: JSONObject): HubApp? {
        val id = obj.optString("id").ifBlank { return null }
        val name = obj.optString("name").ifBlank { return null }
        val release = obj.optJSONObject("releases")?.optJSONObject("android")?.let(::parseRelease)
            ?: return null

        return HubApp(
            id = id,
            name = name,
            channel = obj.optString("channel", "stable"),
            summary = obj.optString("summary", ""),
            page = obj.optString("page", ""),
            android = release,
        )
    }

    /** Null if a single fact is wrong: the whole entry is then ignored (there are no partial releases). */
    private fun parseRelease(obj: JSONObject): AndroidRelease? {
        val packageName = obj.optString("package")
        val url = obj.optString("url")
        // Lowercased first so an uppercase hex digest still matches HEX64, and later comparisons
        // see one form.
        val sha256 = obj.optString("sha256").lowercase()
        // An absent size or versionCode defaults to -1 and fails the checks below.
        val size = obj.optLong("size", -1)
        val versionCode = obj.optLong("versionCode", -1)

        if (!packageName.matches(PACKAGE)) return null
        if (!url.startsWith(ALLOWED_PREFIX)) return null
        if (!sha256.matches(HEX64)) return null
        // MAX_APK_BYTES is 200 × 1024 × 1024 = 209,715,200 bytes; zero is refused too.
        if (size <= 0 || size > MAX_APK_BYTES) return null
        if (versionCode < 1) return null

        return AndroidRelease(
            packageName = packageName,
            versionName = obj.optString("versionName", ""),
            versionCode = versionCode,
            url = url,
            sha256 = sha256,
            size = size,
            date = obj.optString("date", ""),
            notes = obj.optString("notes", "").ifBlank { null },
        )
    }
}
