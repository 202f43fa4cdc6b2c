/*
 * Shows the saved macros from MacroStore in a list and starts recording, playback, editing, import
 * and the per-macro actions. onCreate wires the views and buttons. onResume calls refresh, which
 * reloads the macros field from the store, and the Adapter binds its rows from that field. Every
 * change (rename, duplicate, delete, import) goes through the store first and then calls refresh,
 * so the list always shows the stored state. Recording and playback first need the service object
 * that serviceOrExplain returns, and then move this task to the back.
 */
package tech.ellavan.tapmacro

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.TextView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

class MainActivity : AppCompatActivity() {

    /**
     * Assigned in onCreate, so the import callback and the menu actions rely on onCreate having
     * run first.
     */
    lateinit var store: MacroStore
    /**
     * Snapshot that the Adapter reads by position. Only refresh replaces it, so the list stays
     * empty until the first onResume.
     */
    private var macros: List<Macro> = emptyList()

    private lateinit var list: RecyclerView
    private lateinit var empty: View
    private lateinit var enableCard: View

    /**
     * Registered as a field initializer so the launcher exists before the activity starts, which
     * the Activity Result API requires. A cancelled picker delivers a null uri and does nothing.
     */
    private val importFile: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri == null) return@registerForActivityResult
        // Any failure, including the !! on a null stream, becomes null text and a toast rather
        // than a crash.
        val text = runCatching {
            contentResolver.openInputStream(uri)!!.bufferedReader().use { it.readText() }
        }.getOrNull()
        if (text == null) toast("Couldn't read that file")
        else { importMacroText(text, store); refresh() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))

        // Must exist before onResume runs refresh, which reads store.all().
        store = MacroStore(this)
        list = findViewById(R.id.list)
        empty = findViewById(R.id.empty)
        enableCard = findViewById(R.id.enable_card)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = Adapter()

        findViewById<View>(R.id.fab_record).setOnClickListener { recordNew() }
        findViewById<View>(R.id.btn_enable).setOnClickListener { openAccessibilitySettings() }
        findViewById<View>(R.id.btn_app_info).setOnClickListener { openAppInfo() }

        // The restricted-settings hint is shown only on Android 13+.
        findViewById<View>(R.id.restricted_hint).visibility =
            if (Build.VERSION.SDK_INT >= 33) View.VISIBLE else View.GONE
    }

    override fun onResume() {
        super.onResume()
        refresh()
    }

    fun refresh() {
        // The enable card stays visible while MacroService.instance is null. This is re-checked on
        // every resume, so returning from the accessibility settings updates it.
        enableCard.visibility = if (MacroService.instance == null) View.VISIBLE else View.GONE
        macros = store.all()
        empty.visibility = if (macros.isEmpty()) View.VISIBLE else View.GONE
        // The whole list is replaced each time, so everything is rebound rather than diffed.
        list.adapter?.notifyDataSetChanged()
    }

    private fun recordNew() {
        // A null from serviceOrExplain ends here, so nothing is recorded.
        val svc = serviceOrExplain() ?: return
        svc.startRecording(Macro(MacroJson.newId(), store.nextName()), false)
        // Moves the task to the back so the user lands on the app behind this one while recording
        // runs.
        moveTaskToBack(true)
    }

    private fun open(m: Macro) {
        startActivity(Intent(this, EditorActivity::class.java).putExtra("id", m.id))
    }

    /**
     * Items are matched by title text, so the strings passed to menu.add must stay identical to
     * the branches in the when.
     */
    private fun more(anchor: View, m: Macro) {
        PopupMenu(this, anchor).apply {
            menu.add("Rename")
            menu.add("Duplicate")
            menu.add("Share / export")
            menu.add("Delete")
            setOnMenuItemClickListener { item ->
                when (item.title) {
                    "Rename" -> prompt("Rename", m.name) {
                        // Blank input is ignored. The copy keeps the same id, so only the name
                        // changes, trimmed of spaces.
                        if (it.isNotBlank()) { store.save(m.copy(name = it.trim())); refresh() }
                    }
                    "Duplicate" -> { store.save(m.copy(id = MacroJson.newId(), name = m.name + " copy", lastRunAt = 0L)); refresh() }
                    "Share / export" -> shareMacro(m)
                    "Delete" -> MaterialAlertDialogBuilder(this@MainActivity)
                        .setTitle("Delete \"${m.name}\"?")
                        .setMessage("Its ${m.steps.size} steps are removed from this phone.")
                        .setPositiveButton("Delete") { _, _ -> store.delete(m.id); refresh() }
                        .setNegativeButton("Cancel", null).show()
                }
                // Every click is reported as handled, including titles that match no branch.
                true
            }
            show()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.main, menu)
        return true
    }

    override fun onPrepareOptionsMenu(menu: Menu): Boolean {
        // Defaults to true when the preference has never been written. It uses the same file and
        // key that the toggle below writes.
        menu.findItem(R.id.show_touches).isChecked =
            getSharedPreferences("tapmacro", MODE_PRIVATE).getBoolean("show_touches", true)
        return super.onPrepareOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.show_touches -> {
                // Checkable menu items do not flip their own state, so the new value is computed,
                // stored and then set on the item.
                val on = !item.isChecked
                getSharedPreferences("tapmacro", MODE_PRIVATE).edit().putBoolean("show_touches", on).apply()
                item.isChecked = on
            }
            R.id.import_file -> importFile.launch(arrayOf("*/*"))
            R.id.import_paste -> pasteImport()
            R.id.accessibility -> openAccessibilitySettings()
            R.id.help -> help()
            else -> return super.onOptionsItemSelected(item)
        }
        // Reached only for the ids handled above; unknown ids return from super instead.
        return true
    }

    private fun pasteImport() {
        // Converts dp to pixels. At density 2.0, for example, the 24 dp side padding becomes 48
        // px.
        val d = resources.displayMetrics.density
        val box = LinearLayout(this).apply {
            setPadding((24 * d).toInt(), (8 * d).toInt(), (24 * d).toInt(), 0)
        }
        val et = EditText(this).apply {
            hint = "Paste exported macro JSON"
            minLines = 4
            maxLines = 10
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
        }
        box.addView(et, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        MaterialAlertDialogBuilder(this)
            .setTitle("Import macro").setView(box)
            .setPositiveButton("Import") { _, _ ->
                importMacroText(et.text.toString(), store); refresh()
            }
            .setNegativeButton("Cancel", null).show()
    }

    private fun help() {
        MaterialAlertDialogBuilder(this)
            .setTitle("How it works")
            .setMessage(
                "1. Tap Record. TAP MACRO steps aside and a floating bar appears.\n" +
                "2. Open the app you want to automate, then press ● on the bar.\n" +
                "3. Tap and swipe normally — every gesture is recorded and passed through.\n" +
                "   Use the bar's ◁ and ⌂ buttons for Back and Home so they are recorded too.\n" +
                "4. Press ✓ to save. You land in the editor with every step listed.\n\n" +
                "In the editor tap a step to change its type, wait time, position, hold or swipe " +
                "time — or pick a new position by tapping on the real screen. Drag the handle to " +
                "reorder, swipe a step away to delete it, + to add a tap, swipe, wait or button press.\n\n" +
                "Play runs the list with your speed, repeat count and optional random jitter. " +
                "Press ■ on the bar to stop at any time. Drag the bar by its label to move it."
            )
            .setPositiveButton("Got it", null).show()
    }

    /**
     * Binds rows straight from the macros field. Each listener captures the Macro object from bind
     * time, so a later refresh must rebind for the listeners to see new data.
     */
    private inner class Adapter : RecyclerView.Adapter<Adapter.VH>() {
        override fun onCreateViewHolder(p: ViewGroup, t: Int) =
            VH(LayoutInflater.from(p.context).inflate(R.layout.item_macro, p, false))
        override fun getItemCount() = macros.size
        override fun onBindViewHolder(h: VH, i: Int) {
            val m = macros[i]
            h.name.text = m.name
            h.summary.text = m.summary()
            // Only the id is passed to EditorActivity, which looks the macro up by that id.
            h.itemView.setOnClickListener { open(m) }
            h.play.setOnClickListener { play(m) }
            h.more.setOnClickListener { more(it, m) }
        }
        inner class VH(v: View) : RecyclerView.ViewHolder(v) {
            val name: TextView = v.findViewById(R.id.name)
            val summary: TextView = v.findViewById(R.id.summary)
            val play: ImageButton = v.findViewById(R.id.play)
            val more: ImageButton = v.findViewById(R.id.more)
        }
    }
}
