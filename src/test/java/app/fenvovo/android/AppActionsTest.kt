/*
 * Drives the hub screen with four catalog apps: notes and plain are installed at their catalog
 * versionCodes, hub carries Hub's own package and new is not installed. Each test works on the
 * cards by list position, reads dialogs and popup menus through Robolectric's shadows, and then
 * checks the intent the screen started.
 */
package app.fenvovo.android

import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import app.fenvovo.android.databinding.FragmentHubBinding
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** A card's details, its project page, opening and uninstalling the app. */
@RunWith(RobolectricTestRunner::class)
class AppActionsTest {
    @get:Rule val standIn = StandIn()

    private val app = RuntimeEnvironment.getApplication()
    private lateinit var b: FragmentHubBinding

    @Before fun showCatalog() {
        // Adds release notes to notes only, by inserting a field before the release's "date" key;
        // plain has none.
        val notes = standIn.release("example.notes", 3, "notes.apk").replace("\"date\"", "\"notes\":\"Faster search.\",\"date\"")
        // Catalog order gives the card rows: notes 1, plain 2, hub 3, new 4, with row 0 as the
        // section header.
        standIn.write(
            "apps.json",
            catalog(
                app("notes", notes),
                app("plain", standIn.release("example.plain", 2, "plain.apk"), page = "http://apps.example/plain/"),
                app("hub", standIn.release(app.packageName, 6, "hub.apk")),
                app("new", standIn.release("example.new", 1, "new.apk")),
            ),
        )
        install("example.notes", 3)
        install("example.plain", 2)
        b = startHub().second
        rows(b.list)
    }

    private fun card(row: Int) = b.list.getChildAt(row)

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * A long click opens the card's popup menu, and only the shadow hands it back.
     */
    private fun menu(row: Int): PopupMenu {
        card(row).performLongClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    /**
     * single throws when no item, or more than one item, has this title; the listener is called
     * directly, as a tap would call it.
     */
    private fun PopupMenu.click(title: String) {
        val item = (0 until menu.size()).map(menu::getItem).single { it.title == title }
        shadowOf(this).onMenuItemClickListener.onMenuItemClick(item)
    }

    /**
     * The release bytes here are 3000 long, so the size line reads 3.0 kB.
     */
    @Test fun detailsShowTheReleaseAndOpenOnlyAnHttpsPage() {
        card(1).performClick()
        assertEquals(
            "Version 1.3 (3)\nReleased 2026-12-01\nSize 3.0 kB\n\nFaster search.",
            dialog().findViewById<TextView>(android.R.id.message)!!.text.toString(),
        )
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertEquals(Intent(Intent.ACTION_VIEW).setData(android.net.Uri.parse("https://apps.example/notes/")).toString(), started()!!.toString())

        // plain has no notes and an http page, so its dialog shows the fallback text and no button
        // to the page, and its project-page item is off.
        menu(2).click("Release notes")
        assertTrue(dialog().findViewById<TextView>(android.R.id.message)!!.text.endsWith("No release notes."))
        assertFalse(dialog().getButton(AlertDialog.BUTTON_POSITIVE).isShown)
        assertFalse(menu(2).menu.getItem(1).isEnabled)
        menu(1).click("Project page")
        assertEquals("https://apps.example/notes/", started()!!.dataString)
    }

    /**
     * Only example.notes gets a launcher activity, so plain has nothing to open and the screen
     * says so instead of starting anything.
     */
    @Test fun openStartsTheLaunchIntentOrSaysItCant() {
        val main = ComponentName("example.notes", "example.notes.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(main)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            main,
            IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        card(1).findViewById<TextView>(R.id.action)!!.performClick()
        assertEquals(main, started()!!.component)
        menu(1).click("Open")
        assertEquals(main, started()!!.component)

        menu(2).click("Open")
        assertNull(started())
        assertTrue(texts(b.root.rootView).contains("App plain can't be opened"))
    }

    @Test fun uninstallAsksFirstAndIsOffForHubAndAppsNotInstalled() {
        // Nothing starts until the confirmation dialog's positive button is pressed; then an
        // ACTION_DELETE for the package follows.
        menu(1).click("Uninstall")
        assertNull(started())
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val delete = started()!!
        assertEquals(Intent.ACTION_DELETE, delete.action)
        assertEquals("package:example.notes", delete.dataString)

        // Rows 3 and 4 are Hub itself and the app that is not installed; neither item 0 nor item 3
        // is enabled on either row.
        for (row in listOf(3, 4)) {
            val items = menu(row).menu
            assertFalse(items.getItem(0).isEnabled || items.getItem(3).isEnabled)
        }
    }
}
