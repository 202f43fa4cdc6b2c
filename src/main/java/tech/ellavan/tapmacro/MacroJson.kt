package tech.ellavan.tapmacro

import org.json.JSONArray
import org.json.JSONObject
import kotlin.random.Random

/** JSON (de)serialisation for [Macro]. Tolerant of missing fields. */
object MacroJson {
    const val FORMAT = "tapmacro/1"

    fun encode(m: Macro): JSONObject = JSONObject().apply {
        put("format", FORMAT)
        put("id", m.id)
        put("name", m.name)
        put("repeat", m.repeat)
        put("speed", m.speed.toDouble())
        put("waitJitterPct", m.waitJitterPct)
        put("posJitterPx", m.posJitterPx)
        put("startDelayMs", m.startDelayMs)
        put("screenW", m.screenW); put("screenH", m.screenH)
        put("created", m.created); put("updated", m.updated)
        put("steps", JSONArray().apply { m.steps.forEach { put(encodeStep(it)) } })
    }

    private fun encodeStep(s: Step) = JSONObject().apply {
        put("type", s.type.key)
        put("delayMs", s.delayMs)
        // x/y/duration are only written for gestures
        if (s.type.isGesture) {
            put("x", s.x.toDouble()); put("y", s.y.toDouble()); put("durationMs", s.durationMs)
        }
        if (s.points.isNotEmpty()) put("points", JSONArray().apply {
            s.points.forEach { p -> put(JSONArray().apply { put(p.x.toDouble()); put(p.y.toDouble()); put(p.t) }) }
        })
        if (s.note.isNotEmpty()) put("note", s.note)
    }

    fun decode(o: JSONObject): Macro {
        val steps = o.optJSONArray("steps")?.let { arr ->
            (0 until arr.length()).map { decodeStep(arr.getJSONObject(it)) }
        } ?: emptyList()
        return Macro(
            id = o.optString("id").ifEmpty { newId() },
            name = o.optString("name").ifEmpty { "Imported macro" },
            steps = steps,
            repeat = o.optInt("repeat", 1).coerceAtLeast(0),
            speed = o.optDouble("speed", 1.0).toFloat().takeIf { it > 0f } ?: 1f,
            waitJitterPct = o.optInt("waitJitterPct", 0).coerceIn(0, 90),
            posJitterPx = o.optInt("posJitterPx", 0).coerceIn(0, 500),
            startDelayMs = o.optLong("startDelayMs", 2000).coerceAtLeast(0),
            screenW = o.optInt("screenW", 0), screenH = o.optInt("screenH", 0),
            created = o.optLong("created", 0), updated = o.optLong("updated", 0)
        )
    }

    private fun decodeStep(o: JSONObject): Step {
        val pts = o.optJSONArray("points")?.let { arr ->
            (0 until arr.length()).map { i ->
                val t = arr.getJSONArray(i)
                Pt(t.getDouble(0).toFloat(), t.getDouble(1).toFloat(), t.getLong(2))
            }
        } ?: emptyList()
        return Step(
            type = StepType.of(o.optString("type")),
            delayMs = o.optLong("delayMs", 0),
            x = o.optDouble("x", 0.0).toFloat(),
            y = o.optDouble("y", 0.0).toFloat(),
            durationMs = o.optLong("durationMs", 0),
            points = pts,
            note = o.optString("note", "")
        ).sanitized()
    }

    /** Time-ish ascending id, unique enough for a device-local library. */
    fun newId(): String =
        System.currentTimeMillis().toString(36) + Random.nextInt(1296, 46656).toString(36)
}
