package tech.ellavan.tapmacro

import android.content.Intent
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class EditorActivityTest {

    private val steps = listOf(
        Step.tap(10f, 20f, delayMs = 100),
        Step.swipe(listOf(Pt(0f, 0f, 0), Pt(50f, 50f, 100), Pt(100f, 0f, 200)), 200, delayMs = 200),
        Step(StepType.BACK, 300),
    )

    @Before fun reset() { MacroService.instance = null }

    private fun open(m: Macro = store.save(Macro("e1", "Edit me", steps))) =
        Robolectric.buildActivity(EditorActivity::class.java, Intent(app, EditorActivity::class.java).putExtra("id", m.id))
            .setup().get()

    private fun stored() = store.get("e1")!!

    private val EditorActivity.list get() = findViewById<RecyclerView>(R.id.list)

    private fun EditorActivity.row(i: Int) = list.findViewHolderForAdapterPosition(i)!!

    private fun EditorActivity.menu(id: Int) = shadowOf(this).clickMenuItem(id)

    /** Fills the latest dialog's fields by id and presses OK. */
    private fun fill(vararg fields: Pair<Int, String>) {
        fields.forEach { (id, text) -> dialog().findViewById<EditText>(id)!!.setText(text) }
        dialog().ok()
    }

    @Test fun showsTheMacroAndItsSteps() {
        val act = open()
        assertEquals("Edit me", act.title)
        assertEquals(stored().summary(), act.findViewById<TextView>(R.id.header).text)
        val row = act.row(1).itemView
        assertEquals("2", row.findViewById<TextView>(R.id.num).text)
        assertEquals(steps[1].title(), row.findViewById<TextView>(R.id.title).text)
        assertEquals(steps[1].detail(), row.findViewById<TextView>(R.id.detail).text)
        assertTrue(Robolectric.buildActivity(EditorActivity::class.java).setup().get().isFinishing)
    }

    @Test fun stepDialogStoresItsFieldsAndKeepsBlankNumbers() {
        val act = open()
        val svc = connect()
        act.row(0).itemView.performClick()
        assertEquals(View.GONE, dialog().findViewById<View>(R.id.end_group)!!.visibility)
        dialog().findViewById<View>(R.id.btn_pick)!!.performClick()
        val t = SystemClock.uptimeMillis()
        svc.windows().single().touch(MotionEvent.ACTION_DOWN, 30f, 20f, t, t)
        svc.windows().single().touch(MotionEvent.ACTION_UP, 30f, 20f, t, t)
        fill(R.id.delay to "250", R.id.duration to "", R.id.note to "hi")
        assertEquals(Step.tap(30f, 20f, 60, 250).copy(note = "hi"), stored().steps[0])

        act.row(1).itemView.performClick()
        fill(R.id.end_x to "300", R.id.end_y to "400")
        val swipe = stored().steps[1]
        assertEquals(3, swipe.points.size)
        assertEquals(300f to 400f, swipe.endX to swipe.endY)

        act.row(2).itemView.performClick()
        dialog().findViewById<Spinner>(R.id.type)!!.setSelection(StepType.WAIT.ordinal)
        dialog().ok()
        assertEquals(Step(StepType.WAIT, 300), stored().steps[2])
    }

    @Test fun dragReordersSwipeDeletesAndUndoGoesBack() {
        val act = open()
        val helper = act.list.getItemDecorationAt(0) as ItemTouchHelper
        val callback = ReflectionHelpers.getField<ItemTouchHelper.Callback>(helper, "mCallback")
        act.row(0).itemView.findViewById<View>(R.id.handle)
            .dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        callback.onMove(act.list, act.row(0), act.row(1))
        callback.onMove(act.list, act.row(1), act.row(2))
        assertEquals(listOf(steps[1], steps[2], steps[0]), stored().steps)
        callback.onSwiped(act.row(0), ItemTouchHelper.LEFT)
        assertEquals(listOf(steps[2], steps[0]), stored().steps)
        act.menu(R.id.undo)
        act.menu(R.id.undo)
        assertEquals(steps, stored().steps)
    }

    @Test fun addAppendsEachKindOfStep() {
        val act = open(store.save(Macro("e1", "Empty")))
        StepType.entries.forEach {
            act.findViewById<View>(R.id.fab_add).performClick()
            popup(it.label)
        }
        val added = stored().steps
        assertEquals(StepType.entries, added.map { it.type })
        assertEquals(60L, added[0].durationMs)
        assertEquals(added[1].y + 300, added[1].endY)
    }

    @Test fun playGoesThroughTheService() {
        val act = open(store.save(Macro("e1", "Empty")))
        val svc = connect()
        act.findViewById<View>(R.id.btn_play).performClick()
        assertEquals("No steps yet — open it and record or add some", ShadowToast.getTextOfLatestToast())
        open().findViewById<View>(R.id.btn_play).performClick()
        svc.tap("■")
        assertTrue(svc.windows().isEmpty())
    }

    @Test fun settingsAreStoredInTheRangesAnImportAllows() {
        val act = open()
        act.menu(R.id.settings)
        fill(
            R.id.name to " Renamed ", R.id.repeat to "0", R.id.speed to "2.5", R.id.wait_jitter to "150",
            R.id.pos_jitter to "7", R.id.start_delay to "",
        )
        val m = stored()
        assertEquals(listOf("Renamed", 0, 2.5f, 90, 7, 2000L), listOf(m.name, m.repeat, m.speed, m.waitJitterPct, m.posJitterPx, m.startDelayMs))
        assertEquals("Renamed", act.title)
    }

    @Test fun waitsAreSetOrScaledLeavingTheFirstWhenAsked() {
        val act = open()
        act.menu(R.id.adjust_waits)
        dialog().findViewById<CheckBox>(R.id.skip_first)!!.isChecked = true
        fill(R.id.value to "50")
        assertEquals(listOf(100L, 50L, 50L), stored().steps.map { it.delayMs })
        act.menu(R.id.adjust_waits)
        dialog().findViewById<View>(R.id.mode_scale)!!.performClick()
        fill(R.id.value to "1.5")
        assertEquals(listOf(150L, 75L, 75L), stored().steps.map { it.delayMs })
    }

    @Test fun menuRecordsMoreSharesAndDeletes() {
        val act = open()
        val svc = connect()
        act.menu(R.id.record_more)
        svc.tap("✓")
        assertEquals(steps, stored().steps)
        act.menu(R.id.share)
        val send = shadowOf(act).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT)!!.contains("\"Edit me\""))
        act.menu(R.id.delete)
        dialog().ok()
        assertNull(store.get("e1"))
        assertTrue(act.isFinishing)
    }
}
