/*
 * Feeds CatalogParser and CatalogRepository crafted documents and checks which entries survive,
 * which documents are refused, and how the size cap and the saved cache file behave.
 */
package app.fenvovo.android

import app.fenvovo.android.data.CatalogException
import app.fenvovo.android.data.CatalogParser
import app.fenvovo.android.data.CatalogRepository
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** CatalogParser's rules for a whole document, and CatalogRepository's cache rules. */
@RunWith(RobolectricTestRunner::class)
class CatalogRulesTest {
    @get:Rule val standIn = StandIn()

    @Test fun oneBadEntryNeverFailsTheCatalog() {
        val good = standIn.release("example.good", 1, "good.apk")
        // The good entry's hash is upper-cased and still accepted, and it comes back lower-case;
        // the bare entry and the empty hub object are dropped without failing the rest.
        val parsed = CatalogParser.parse(
            catalog("5", app("good", good.replace(Regex("[0-9a-f]{64}")) { it.value.uppercase() }), """{"id":"x","releases":{"android":$good}}""", hub = "{}"),
        )
        assertEquals(listOf("good"), parsed.apps.map { it.id })
        assertEquals(sha256(ByteArray(3000) { it.toByte() }), parsed.apps.single().android.sha256)
        assertNull(parsed.hub)
    }

    @Test fun refusesADocumentItCantUse() {
        // A top-level array, a missing schema, a non-numeric schema and a missing app list must
        // each throw CatalogException.
        for (json in listOf("[]", """{"apps":[]}""", """{"schema":"1x","apps":[]}""", """{"schema":1}""")) {
            try {
                CatalogParser.parse(json)
                fail(json)
            } catch (_: CatalogException) {
            }
        }
    }

    @Test fun capsTheDownloadAndTreatsAnUnreadableCacheAsNone() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val repo = CatalogRepository(context)
        val json = catalog(app("a", standIn.release("example.a", 1, "a.apk")))
        // Exactly MAX_CATALOG_BYTES is accepted. One byte more gives an error, yet a catalog with
        // its one app still comes back.
        standIn.write("apps.json", json.padEnd(CatalogRepository.MAX_CATALOG_BYTES))
        assertEquals(null, repo.load().error)

        standIn.write("apps.json", json.padEnd(CatalogRepository.MAX_CATALOG_BYTES + 1))
        val capped = repo.load()
        assertEquals("app list is too large", capped.error)
        assertEquals(1, capped.catalog!!.apps.size)

        // With the served file still over the cap, load falls back to the saved file, and an
        // unreadable one counts as no cache.
        File(context.filesDir, "apps.json").writeText("{broken")
        val none = repo.load()
        assertTrue(none.fromCache)
        assertNull(none.catalog)
    }
}
