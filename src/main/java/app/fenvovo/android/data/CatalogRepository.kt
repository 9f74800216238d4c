package app.fenvovo.android.data

import android.content.Context
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the catalog.
 *
 * Two kinds of failure, and they must not be confused:
 *  - **network down** — the machine may simply be offline;
 *  - **bad catalog** — the published file can't be read.
 * Either way the last good catalog is served if there is one, and the caller learns the reason.
 *
 * The downloaded bytes are cached only once they have parsed — a file that didn't survive
 * [CatalogParser] never overwrites one that did, so a bad publish can't poison the cache.
 */
class CatalogRepository(context: Context) {

    private val cacheFile = File(context.filesDir, "apps.json")

    suspend fun load(): CatalogResult = withContext(Dispatchers.IO) {
        try {
            val json = fetch()
            // Parsing comes before save: a CatalogException jumps past save, leaving the cached
            // copy untouched.
            val catalog = CatalogParser.parse(json) // validate before trusting it with a cache
            save(json)
            CatalogResult(catalog = catalog, fromCache = false, error = null)
        } catch (e: IOException) {
            fallback(reason = e.message ?: "network error")
        } catch (e: CatalogException) {
            // A new catalog exists but we can't read it: the previous one is safe, and says so.
            fallback(reason = e.message ?: "bad app list")
        }
    }

    private fun fallback(reason: String): CatalogResult {
        val cached = readSaved()
        // fromCache stays true even with nothing cached; a null catalog then means nothing can be
        // shown.
        return if (cached != null) CatalogResult(catalog = cached, fromCache = true, error = reason)
        else CatalogResult(catalog = null, fromCache = true, error = reason)
    }

    private fun readSaved(): Catalog? = try {
        // The cache goes through the same parser on read, and an unreadable one counts as no
        // cache.
        if (cacheFile.exists()) CatalogParser.parse(cacheFile.readText()) else null
    } catch (e: IOException) {
        null
    } catch (e: CatalogException) {
        null
    }

    private fun save(json: String) {
        try {
            // Written beside the cache and then renamed, so a partly written file never takes the
            // cache name. If the rename fails, the temp file is removed and the old cache is kept.
            val tmp = File(cacheFile.parentFile, "apps.json.tmp")
            tmp.writeText(json)
            if (!tmp.renameTo(cacheFile)) tmp.delete()
        } catch (e: IOException) {
            // A cache we couldn't write just means we'll have nothing to fall back on later.
            // The catalog we already have is still shown to the user.
        }
    }

    private fun fetch(): String {
        val conn = URL(CATALOG_URL).openConnection() as HttpURLConnection
        return try {
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.setRequestProperty("Cache-Control", "no-cache")
            conn.setRequestProperty("User-Agent", "Example-Hub/1.3.0")
            if (conn.responseCode != HttpURLConnection.HTTP_OK) throw IOException("apps.example answered ${conn.responseCode}")
            // Read after responseCode, so conn.url is the address that finally answered, after any
            // redirects.
            if (conn.url.host != "apps.example") {
                // A redirect to another host is as much a provenance break as a hostile APK URL.
                throw IOException("unexpected redirect")
            }
            conn.inputStream.use { readCapped(it) }
        } finally {
            conn.disconnect()
        }
    }

    private fun readCapped(input: InputStream): String {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(8 * 1024)
        while (true) {
            val n = input.read(buf)
            if (n < 0) break
            // Checked before writing, so the buffer never exceeds MAX_CATALOG_BYTES (1,048,576).
            // Exactly the cap passes, and one byte more throws, which leads to the cache fallback.
            if (out.size() + n > MAX_CATALOG_BYTES) throw IOException("app list is too large")
            out.write(buf, 0, n)
        }
        return out.toString(Charsets.UTF_8.name())
    }

    companion object {
        const val CATALOG_URL = "https://apps.example/apps.json"

        /** The catalog is small by design; refuse to parse a wall of data from the network. */
        const val MAX_CATALOG_BYTES = 1024 * 1024
    }
}
