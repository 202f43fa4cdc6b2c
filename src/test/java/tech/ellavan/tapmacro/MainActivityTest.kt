/*
 * Drives MainActivity under Robolectric, seeding macros through MacroStore and checking what the
 * list, the record button, each row's menu, the options menu and both import paths do. Each test
 * builds its activity with start() after seeding. When it adds macros later, it calls refresh()
 * and idles the main looper before reading rows. The TestSupport helpers press dialog buttons,
 * popup items and bar symbols, then drain the looper so their effects are visible to the asserts.
 */
package tech.ellavan.tapmacro

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Clears the static service handle so a service bound by an earlier test cannot change what
     * record and play do in the next one.
     */
    @Before fun reset() { MacroService.instance = null }

    /**
     * setup() takes the activity through create, start and resume, so its toolbar menu and list
     * exist before any test touches them.
     */
    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * The non-null assertion fails the test outright if the RecyclerView has not laid out a holder
     * for that position.
     */
    private fun MainActivity.row(i: Int): View =
        findViewById<RecyclerView>(R.id.list).findViewHolderForAdapterPosition(i)!!.itemView

    /**
     * Sends the toolbar's inflated item through the same handler a real tap reaches.
     */
    private fun MainActivity.menu(id: Int) =
        onOptionsItemSelected(findViewById<Toolbar>(R.id.toolbar).menu.findItem(id))

    /**
     * The two-millisecond sleep keeps consecutive saves apart in time, which the newest-first
     * ordering asserted in these tests relies on.
     */
    private fun macro(name: String, vararg steps: Step) =
        store.save(Macro(MacroJson.newId(), name, steps.toList())).also { Thread.sleep(2) }

    /**
     * Saving "Old" and then "New" must put "New" in row 0 and "Old" in row 1, with row 1's summary
     * text equal to Macro.summary().
     */
    @Test fun listShowsStoredMacrosNewestFirstAndTheEnableCard() {
        val act = start()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.empty).visibility)
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.enable_card).visibility)
        val old = macro("Old", Step.tap(1f, 2f))
        macro("New")
        act.refresh()
        // Idling lets the adapter's update lay out rows before row() looks up view holders.
        ShadowLooper.idleMainLooper()
        assertEquals(View.GONE, act.findViewById<View>(R.id.empty).visibility)
        assertEquals("New", act.row(0).findViewById<TextView>(R.id.name).text)
        assertEquals(old.summary(), act.row(1).findViewById<TextView>(R.id.summary).text)
    }

    @Test fun recordExplainsWithoutTheServiceAndRecordsANewMacroWithIt() {
        val act = start()
        act.findViewById<View>(R.id.fab_record).performClick()
        // With no service bound, record shows an explanation whose OK opens the system
        // accessibility settings.
        dialog().ok()
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).nextStartedActivity.action)
        val svc = connect()
        act.findViewById<View>(R.id.fab_record).performClick()
        // Once the service is connected, record sends the task to the back, and the bar's ✓ saves
        // a macro under the store's first default name.
        assertTrue(shadowOf(act).isTaskMovedToBack)
        svc.tap("✓")
        assertEquals("Macro 1", store.all().single().name)
    }

    @Test fun playRefusesAMacroWithoutStepsAndHandsOthersToTheService() {
        macro("Empty")
        val act = start()
        val svc = connect()
        act.row(0).findViewById<View>(R.id.play).performClick()
        // A macro with no steps gets only this toast and opens no overlay windows.
        assertEquals("No steps yet — open it and record or add some", ShadowToast.getTextOfLatestToast())
        assertTrue(svc.windows().isEmpty())
        macro("Full", Step.tap(5f, 5f))
        act.refresh()
        ShadowLooper.idleMainLooper()
        // "Full" was saved last, so it is now row 0; playing it hands it to the service, and
        // pressing ■ removes every overlay window again.
        act.row(0).findViewById<View>(R.id.play).performClick()
        svc.tap("■")
        assertTrue(svc.windows().isEmpty())
    }

    @Test fun rowOpensTheEditor() {
        val m = macro("One")
        val act = start()
        act.row(0).performClick()
        val next = shadowOf(act).nextStartedActivity
        assertEquals(EditorActivity::class.java.name, next.component!!.className)
        // The editor receives the macro through the "id" extra.
        assertEquals(m.id, next.getStringExtra("id"))
    }

    @Test fun rowMenuRenamesDuplicatesSharesAndDeletes() {
        val m = macro("One", Step.tap(1f, 1f))
        val act = start()
        fun rename(to: String) {
            act.row(0).findViewById<View>(R.id.more).performClick()
            popup("Rename")
            dialog().window!!.decorView.tree().filterIsInstance<EditText>().single().setText(to)
            dialog().ok()
        }
        // The whitespace-only rename runs first, so the check below shows that a later " Two " is
        // stored trimmed.
        rename("  ")
        rename(" Two ")
        assertEquals("Two", store.get(m.id)!!.name)

        act.row(0).findViewById<View>(R.id.more).performClick()
        popup("Duplicate")
        // The duplicate is the newest macro, so it is first in store.all() and in row 0; it keeps
        // equal steps, gets " copy" appended and a new id.
        val copy = store.all().first()
        assertEquals("Two copy" to m.steps, copy.name to copy.steps)
        assertNotEquals(m.id, copy.id)

        act.row(0).findViewById<View>(R.id.more).performClick()
        popup("Share / export")
        // Share starts a chooser, so the send intent is unwrapped from EXTRA_INTENT; its text is
        // the exported JSON of row 0, the copy.
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(copy.id, JSONObject(send.getStringExtra(Intent.EXTRA_TEXT)!!).getString("id"))

        act.row(0).findViewById<View>(R.id.more).performClick()
        // Row 0 is still the copy, so confirming the delete leaves only the original.
        popup("Delete")
        dialog().ok()
        assertEquals(listOf(m.id), store.all().map { it.id })
    }

    @Test fun optionsMenuTogglesShowTouchesAndOpensTheRest() {
        val act = start()
        ShadowLooper.idleMainLooper()
        val item = act.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.show_touches)
        // Called directly so the item's checked state is synced with preferences before it is
        // read; it starts checked.
        act.onPrepareOptionsMenu(act.findViewById<Toolbar>(R.id.toolbar).menu)
        assertTrue(item.isChecked)
        act.menu(R.id.show_touches)
        // Toggling writes false to "show_touches" in the "tapmacro" preferences and unchecks the
        // item.
        assertFalse(app.getSharedPreferences("tapmacro", 0).getBoolean("show_touches", true))
        assertFalse(item.isChecked)
        act.menu(R.id.import_file)
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, shadowOf(act).nextStartedActivity.action)
        act.menu(R.id.accessibility)
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, shadowOf(act).nextStartedActivity.action)
        act.menu(R.id.help)
        // The first TextView in the help dialog's tree is its title.
        assertEquals("How it works", dialog().window!!.decorView.tree().filterIsInstance<TextView>().first().text)
    }

    @Test fun importTurnsAnExportIntoANewMacroAndRefusesOtherText() {
        val m = macro("Shared", Step.tap(3f, 4f))
        val act = start()
        act.menu(R.id.import_paste)
        dialog().window!!.decorView.tree().filterIsInstance<EditText>().single()
            .setText(MacroJson.encode(m).toString())
        dialog().ok()
        assertEquals("Imported \"Shared\"", ShadowToast.getTextOfLatestToast())
        val imported = store.all().first()
        // Importing pastes the export of m and keeps its steps, but gives the result a new id.
        assertNotEquals(m.id, imported.id)
        assertEquals(m.steps, imported.steps)

        val file = File(app.cacheDir, "m.json").apply { writeText("not json") }
        act.menu(R.id.import_file)
        // Feeds the picker's result back as a file URI; a file that is not JSON gives the refusal
        // toast, and the store keeps its two macros.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivity, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        assertEquals("That isn't a TAP MACRO export", ShadowToast.getTextOfLatestToast())
        assertEquals(2, store.all().size)
    }
}
