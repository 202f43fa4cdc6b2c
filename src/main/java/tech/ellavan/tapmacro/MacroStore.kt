package tech.ellavan.tapmacro

import android.content.Context
import java.io.File
import org.json.JSONObject

/**
 * File-backed library: one JSON file per macro in filesDir/macros/, written via
 * a temp file and rename. Reading always hits disk.
 */
class MacroStore(ctx: Context) {

    private val dir: File = File(ctx.applicationContext.filesDir, "macros").apply { mkdirs() }

    fun all(): List<Macro> =
        (dir.listFiles { f -> f.name.endsWith(".json") } ?: emptyArray())
            .mapNotNull { read(it) }
            .sortedByDescending { it.updated }

    fun get(id: String): Macro? = read(file(id))

    /** Persist and return the saved copy (stamps created/updated). */
    fun save(m: Macro): Macro {
        val now = System.currentTimeMillis()
        val out = m.copy(
            created = if (m.created == 0L) now else m.created,
            updated = now
        )
        val tmp = File(dir, m.id.filter { it.isLetterOrDigit() } + ".json.tmp")
        tmp.writeText(MacroJson.encode(out).toString(1))
        if (!tmp.renameTo(file(m.id))) { file(m.id).delete(); tmp.renameTo(file(m.id)) }
        return out
    }

    fun delete(id: String) { file(id).delete() }

    /** A fresh "Macro N" name that isn't already taken. */
    fun nextName(): String {
        val used = all().map { it.name }.toSet()
        var i = 1
        while (("Macro $i") in used) i++
        return "Macro $i"
    }

    private fun file(id: String) = File(dir, id.filter { it.isLetterOrDigit() } + ".json")

    private fun read(f: File): Macro? =
        if (!f.exists()) null else runCatching { MacroJson.decode(JSONObject(f.readText())) }.getOrNull()
}
