/*
 * Shows the steps of the macro whose id the "id" extra gives, and edits them: a dialog per step,
 * drag to reorder, swipe to delete, add, the macro's settings and all its waits at once. Every
 * change goes through update(), which saves it in MacroStore and keeps the version before it for
 * undo. onResume reloads the macro from the store, so steps recorded from here show on return; an
 * unknown id closes the editor.
 */
package tech.ellavan.tapmacro

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.PopupMenu
import android.widget.RadioButton
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import kotlin.math.roundToLong

class EditorActivity : AppCompatActivity() {

    lateinit var store: MacroStore
    private var m = Macro("", "")
    /** Earlier versions of the macro, newest last. */
    private val history = mutableListOf<Macro>()
    private lateinit var header: TextView
    private val adapter = Adapter()

    private val touch = ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(
        ItemTouchHelper.UP or ItemTouchHelper.DOWN, ItemTouchHelper.LEFT or ItemTouchHelper.RIGHT,
    ) {
        // A drag is one change for undo, however many rows it passes.
        override fun onSelectedChanged(vh: RecyclerView.ViewHolder?, state: Int) {
            super.onSelectedChanged(vh, state)
            if (state == ItemTouchHelper.ACTION_STATE_DRAG) history += m
        }

        override fun onMove(rv: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
            val steps = m.steps.toMutableList()
            steps.add(to.bindingAdapterPosition, steps.removeAt(from.bindingAdapterPosition))
            m = store.save(m.copy(steps = steps))
            adapter.notifyItemMoved(from.bindingAdapterPosition, to.bindingAdapterPosition)
            return true
        }

        override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) =
            update(m.copy(steps = m.steps.filterIndexed { i, _ -> i != vh.bindingAdapterPosition }))

        // Renumbers the rows once a drag ends.
        override fun clearView(rv: RecyclerView, vh: RecyclerView.ViewHolder) {
            super.clearView(rv, vh)
            show()
        }

        override fun isLongPressDragEnabled() = false
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_editor)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        store = MacroStore(this)
        header = findViewById(R.id.header)
        val list = findViewById<RecyclerView>(R.id.list)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = adapter
        touch.attachToRecyclerView(list)
        findViewById<View>(R.id.btn_play).setOnClickListener { play(m) }
        findViewById<View>(R.id.fab_add).setOnClickListener { add(it) }
    }

    override fun onResume() {
        super.onResume()
        m = store.get(intent.getStringExtra("id").orEmpty()) ?: return finish()
        show()
    }

    private fun show() {
        title = m.name
        header.text = m.summary()
        adapter.notifyDataSetChanged()
    }

    private fun update(new: Macro) {
        history += m
        m = store.save(new)
        show()
    }

    private fun editStep(i: Int) {
        val old = m.steps[i]
        val v = layoutInflater.inflate(R.layout.dialog_step, null)
        val type = v.findViewById<Spinner>(R.id.type)
        val delay = v.field(R.id.delay, old.delayMs)
        val x = v.field(R.id.x, old.x)
        val y = v.field(R.id.y, old.y)
        val endX = v.field(R.id.end_x, old.endX)
        val endY = v.field(R.id.end_y, old.endY)
        val duration = v.field(R.id.duration, old.durationMs)
        val note = v.field(R.id.note, old.note)
        type.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, StepType.entries.map { it.label })
        type.setSelection(old.type.ordinal)
        type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(p: AdapterView<*>?, view: View?, pos: Int, id: Long) = groups(v, StepType.entries[pos])
            override fun onNothingSelected(p: AdapterView<*>?) {}
        }
        groups(v, old.type)
        v.findViewById<View>(R.id.btn_pick).setOnClickListener {
            val svc = serviceOrExplain() ?: return@setOnClickListener
            moveTaskToBack(true)
            svc.pick { px, py ->
                x.setText("$px")
                y.setText("$py")
                startActivity(Intent(this, EditorActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        dialog("Step ${i + 1}", v) {
            var s = old.copy(
                type = StepType.entries[type.selectedItemPosition],
                delayMs = delay.num(old.delayMs), x = x.num(old.x), y = y.num(old.y),
                durationMs = duration.num(old.durationMs), note = note.text.toString(),
            )
            if (s.type == StepType.SWIPE) s = s.withSwipeEnds(s.x, s.y, endX.num(old.endX), endY.num(old.endY))
            update(m.copy(steps = m.steps.toMutableList().apply { set(i, s.sanitized()) }))
        }
    }

    /** Shows the fields that [t] uses and says what it does. */
    private fun groups(v: View, t: StepType) {
        fun show(id: Int, on: Boolean) { v.findViewById<View>(id).visibility = if (on) View.VISIBLE else View.GONE }
        show(R.id.pos_group, t.isGesture)
        show(R.id.duration_group, t.isGesture)
        show(R.id.end_group, t == StepType.SWIPE)
        v.findViewById<TextView>(R.id.duration_label).text = if (t == StepType.TAP) "Hold (ms)" else "Swipe time (ms)"
        v.findViewById<TextView>(R.id.type_help).text = when (t) {
            StepType.TAP -> "Touches the position for the hold time."
            StepType.SWIPE -> "Drags from the position to the swipe end along the recorded path."
            StepType.WAIT -> "Does nothing: only its wait counts."
            else -> "Presses a system button: ${t.label}."
        }
    }

    private fun add(anchor: View) {
        PopupMenu(this, anchor).apply {
            StepType.entries.forEach { menu.add(0, it.ordinal, it.ordinal, it.label) }
            setOnMenuItemClickListener { item ->
                val t = StepType.entries[item.itemId]
                // A new tap or swipe starts in the middle of the screen; sanitized() gives a swipe
                // its path.
                val (w, h) = realScreen()
                val s = if (t == StepType.TAP) Step.tap(w / 2f, h / 2f) else Step(t, 500, w / 2f, h / 2f, 300).sanitized()
                update(m.copy(steps = m.steps + s))
                true
            }
            show()
        }
    }

    private fun settings() {
        val v = layoutInflater.inflate(R.layout.dialog_macro, null)
        val name = v.field(R.id.name, m.name)
        val repeat = v.field(R.id.repeat, m.repeat)
        val speed = v.field(R.id.speed, m.speed)
        val waitJitter = v.field(R.id.wait_jitter, m.waitJitterPct)
        val posJitter = v.field(R.id.pos_jitter, m.posJitterPx)
        val startDelay = v.field(R.id.start_delay, m.startDelayMs)
        dialog("Macro settings", v) {
            // Decoding its own JSON keeps every value in the range that an import allows.
            update(MacroJson.decode(MacroJson.encode(m.copy(
                name = name.text.toString().trim().ifEmpty { m.name },
                repeat = repeat.num(m.repeat.toLong()).toInt(),
                speed = speed.num(m.speed),
                waitJitterPct = waitJitter.num(m.waitJitterPct.toLong()).toInt(),
                posJitterPx = posJitter.num(m.posJitterPx.toLong()).toInt(),
                startDelayMs = startDelay.num(m.startDelayMs),
            ))))
        }
    }

    private fun adjustWaits() {
        val v = layoutInflater.inflate(R.layout.dialog_waits, null)
        dialog("Adjust waits", v) {
            val value = v.findViewById<EditText>(R.id.value).text.toString().toDoubleOrNull() ?: return@dialog
            val scale = v.findViewById<RadioButton>(R.id.mode_scale).isChecked
            val skipFirst = v.findViewById<CheckBox>(R.id.skip_first).isChecked
            update(m.copy(steps = m.steps.mapIndexed { i, s ->
                if (i == 0 && skipFirst) s
                else s.copy(delayMs = (if (scale) s.delayMs * value else value).roundToLong().coerceAtLeast(0))
            }))
        }
    }

    private fun View.field(id: Int, value: Any): EditText = findViewById<EditText>(id).apply { setText("$value") }

    private fun dialog(title: String, v: View, onOk: () -> Unit) {
        MaterialAlertDialogBuilder(this).setTitle(title).setView(v)
            .setPositiveButton("OK") { _, _ -> onOk() }
            .setNegativeButton("Cancel", null).show()
    }

    /** A blank or bad number leaves the field as it was. */
    private fun EditText.num(old: Long) = text.toString().trim().toLongOrNull() ?: old
    private fun EditText.num(old: Float) = text.toString().trim().toFloatOrNull() ?: old

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.editor, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.undo -> history.removeLastOrNull()?.let { m = store.save(it); show() }
            R.id.settings -> settings()
            R.id.adjust_waits -> adjustWaits()
            R.id.record_more -> serviceOrExplain()?.let { it.startRecording(m, true); moveTaskToBack(true) }
            R.id.share -> shareMacro(m)
            R.id.delete -> MaterialAlertDialogBuilder(this)
                .setTitle("Delete \"${m.name}\"?")
                .setPositiveButton("Delete") { _, _ -> store.delete(m.id); finish() }
                .setNegativeButton("Cancel", null).show()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_step, p, false))
        override fun getItemCount() = m.steps.size
        override fun onBindViewHolder(h: VH, i: Int) {
            val s = m.steps[i]
            h.num.text = "${i + 1}"
            h.title.text = s.title()
            h.detail.text = s.detail()
            h.itemView.setOnClickListener { editStep(h.bindingAdapterPosition) }
            h.handle.setOnTouchListener { _, e ->
                if (e.actionMasked == MotionEvent.ACTION_DOWN) touch.startDrag(h)
                false
            }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val num: TextView = v.findViewById(R.id.num)
            val title: TextView = v.findViewById(R.id.title)
            val detail: TextView = v.findViewById(R.id.detail)
            val handle: View = v.findViewById(R.id.handle)
        }
    }
}
