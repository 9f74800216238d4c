/*
 * Starts the hub on served catalogs and compares the rendered rows as text. The first test checks
 * which entries become cards and in which section. The second switches the served file between
 * missing, good and broken, and refreshes through the swipe listener each time to check the notice
 * and that the last good rows stay.
 */
package app.fenvovo.android

import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import app.fenvovo.android.databinding.FragmentHubBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Browsing the catalog, and what the screen shows when the catalog can't be loaded. */
@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest {
    @get:Rule val standIn = StandIn()

    @Test fun listsSectionsWithOneCardPerTrustedApp() {
        // bad is a valid release. Each variant below breaks one rule: an http URL, another host, a
        // bare package name, a short hash, size 0, size 209715201 (one byte over 200 MiB) and
        // versionCode 0. None of them gets a card.
        val bad = standIn.release("example.bad", 1, "bad.apk")
        standIn.write(
            "apps.json",
            catalog(
                app("new", standIn.release("example.new", 3, "new.apk")),
                app("old", standIn.release("example.old", 5, "old.apk")).replace("App old", "Aity Old"),
                app("same", standIn.release("example.same", 2, "same.apk"), channel = "beta"),
                app("http", bad.replace("https://apps.example/", "http://apps.example/")),
                app("foreign", bad.replace("https://apps.example/", "https://elsewhere.example/")),
                app("pkg", bad.replace("example.bad", "bad")),
                app("sha", bad.replace(Regex("[0-9a-f]{64}"), "abc")),
                app("empty", bad.replace(Regex("\"size\":\\d+"), "\"size\":0")),
                app("huge", bad.replace(Regex("\"size\":\\d+"), "\"size\":209715201")),
                app("code", bad.replace("\"versionCode\":1", "\"versionCode\":0")),
            ),
        )
        // old installed at 4 against catalog 5 shows Update; same installed at its catalog code
        // shows Open; the beta channel gets its own Beta section.
        install("example.old", 4)
        install("example.same", 2)
        val (_, b) = startHub()

        assertEquals(
            listOf(
                "Apps",
                "A | App new | About new | Not installed · 1.3 (3) | Install",
                "A | Aity Old | About old | Update: 1.4 (4) → 5 | Update",
                "Beta",
                "A | App same | About same | Installed 1.2 (2) | Open",
            ),
            rows(b.list),
        )
        val name = (b.list.getChildAt(2).findViewById<android.widget.TextView>(R.id.name)!!.text as Spanned)
        assertEquals(0, name.getSpanStart(name.getSpans(0, name.length, ForegroundColorSpan::class.java).single()))
    }

    /**
     * SwipeRefreshLayout has no public way to fire its listener, so the private mListener field is
     * read by reflection; the name is the library's internal one.
     */
    private fun refresh(b: FragmentHubBinding) {
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(b.swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor { !b.swipe.isRefreshing }
    }

    private fun notice(b: FragmentHubBinding) = if (b.notice.visibility == View.VISIBLE) b.notice.text.toString() else null

    @Test fun keepsTheLastGoodCatalogWhenOfflineOrServedABadFile() {
        standIn.after()
        val (activity, b) = startHub()
        assertEquals(activity.getString(R.string.error_no_catalog), notice(b))
        assertTrue(rows(b.list).isEmpty())

        standIn.before()
        standIn.write("apps.json", catalog(app("a", standIn.release("example.a", 1, "a.apk"))))
        refresh(b)
        assertEquals(null, notice(b))
        val good = rows(b.list)
        assertEquals(2, good.size)

        // Broken JSON and an unsupported schema each keep the previous rows and show the offline
        // banner.
        for (bad in listOf("{not json", """{"schema":2,"apps":[]}""")) {
            standIn.write("apps.json", bad)
            refresh(b)
            assertEquals(activity.getString(R.string.banner_offline), notice(b))
            assertEquals(good, rows(b.list))
        }
        standIn.after()
        refresh(b)
        assertEquals(activity.getString(R.string.banner_offline), notice(b))
        assertEquals(good, rows(b.list))
        assertFalse(b.swipe.isRefreshing)
    }
}
