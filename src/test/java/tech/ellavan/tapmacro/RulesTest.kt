/*
 * Checks the model and helper rules with concrete numbers: JSON encoding and clamping,
 * Step.sanitized, swipe warping, StrokeRecorder's choice between tap and swipe, PlaybackCursor
 * order, the timing and formatting helpers, and MacroStore on disk. Robolectric supplies org.json
 * and the application context the store needs.
 */
package tech.ellavan.tapmacro

import java.io.File
import kotlin.random.Random
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the jobs rest on: JSON, steps, strokes, playback order, timing and the store. */
@RunWith(RobolectricTestRunner::class)
class RulesTest {

    @Test fun jsonRoundTripsAndToleratesMissingOrBadFields() {
        val m = Macro(
            "abc", "M", listOf(Step.tap(1f, 2f).copy(note = "n"), Step.swipe(listOf(Pt(0f, 0f, 0), Pt(5f, 9f, 40)), 40)),
            repeat = 3, speed = 1.5f, waitJitterPct = 10, posJitterPx = 4, startDelayMs = 0, screenW = 1080, screenH = 1920,
        )
        assertEquals(m, MacroJson.decode(MacroJson.encode(m)))

        val bare = MacroJson.decode(JSONObject("{}"))
        // An empty object decodes to every default, with a generated non-empty id and the name
        // "Imported macro".
        assertEquals(Macro(bare.id, "Imported macro"), bare)
        assertTrue(bare.id.isNotEmpty())
        val bad = MacroJson.decode(JSONObject(
            """{"repeat":-2,"speed":0,"waitJitterPct":200,"posJitterPx":-1,"startDelayMs":-5,
               "steps":[{"type":"hop","delayMs":-3,"x":9,"durationMs":50}]}"""
        ))
        // Out-of-range values clamp: repeat -2 becomes 0, speed 0 becomes 1, jitter 200 becomes
        // 90, and the negative pixel jitter and start delay become 0.
        assertEquals(listOf(0, 1f, 90, 0, 0L), listOf(bad.repeat, bad.speed, bad.waitJitterPct, bad.posJitterPx, bad.startDelayMs))
        // The unknown type "hop" turns into WAIT, the negative delay becomes 0 and the missing y
        // becomes 0f; x 9 is kept, and durationMs 50 becomes 0.
        assertEquals(Step(StepType.WAIT, 0, 9f, 0f, 0), bad.steps.single())
    }

    @Test fun sanitizedKeepsStepsLaunchable() {
        // The negative delay and x clamp to 0, y 3 is kept, and the zero duration is raised to 1
        // ms.
        assertEquals(Step(StepType.TAP, 0, 0f, 3f, 1), Step(StepType.TAP, -5, -1f, 3f, 0).sanitized())
        assertEquals(59_000L, Step(StepType.TAP, durationMs = 99_999).sanitized().durationMs)
        val swipe = Step(StepType.SWIPE, 0, 100f, 200f, 3).sanitized()
        // A swipe with no points gets two: one at its x,y and one 300 px lower at 10 ms.
        assertEquals(listOf(Pt(100f, 200f, 0), Pt(100f, 500f, 10)), swipe.points)
        // Points are dropped from steps that are not swipes.
        assertEquals(emptyList<Pt>(), Step(StepType.HOME, points = swipe.points).sanitized().points)
        assertEquals("Long press", Step.tap(0f, 0f, holdMs = 500).title())
    }

    @Test fun swipeEndsMoveWithThePathKeepingItsShape() {
        val path = listOf(Pt(0f, 0f, 0), Pt(10f, 10f, 10), Pt(20f, 0f, 20))
        val moved = Step.swipe(path, 20).withSwipeEnds(100f, 0f, 120f, 0f).points
        // The ends move to (100,0) and (120,0), and the middle point keeps its (10,10) offset, so
        // the shape survives.
        assertEquals(listOf(Pt(100f, 0f, 0), Pt(110f, 10f, 10), Pt(120f, 0f, 20)), moved)
        // A path that doesn't move blends by time.
        val still = warpPath(listOf(Pt(5f, 5f, 0), Pt(5f, 5f, 30), Pt(5f, 5f, 40)), 0f, 0f, 40f, 0f)
        // Start and end coincide here, so x is blended by time: t 0, 30 and 40 of 40 map to 0, 30
        // and 40.
        assertEquals(listOf(0f, 30f, 40f), still.map { it.x })
    }

    @Test fun strokesBecomeTapsOrSwipes() {
        val r = StrokeRecorder(slopPx = 10f)
        r.down(50f, 50f, 1000); r.move(55f, 53f, 1010)
        // The 5,3 move stays within the slop of 10, so the stroke is a tap at the down point
        // lasting 1080 − 1000 = 80 ms, and 7 is carried through.
        assertEquals(Step.tap(50f, 50f, 80, 7), r.up(52f, 50f, 1080, 7))
        // Straying past the slop and coming back is still a swipe.
        r.down(0f, 0f, 0); r.move(30f, 0f, 20)
        val back = r.up(0f, 0f, 40, 0)
        assertEquals(StepType.SWIPE to 40L, back.type to back.durationMs)
        r.down(0f, 0f, 0); (1..500).forEach { r.move(it * 2f, 0f, it * 20L) }
        // 500 moves plus the down and up are capped at 120 points.
        assertEquals(120, r.up(1000f, 0f, 10_000, 0).points.size)
    }

    @Test fun cursorWalksEveryPassOrLoopsForever() {
        fun walk(c: PlaybackCursor, n: Int) = (1..n).map { c.next() }
        // Three steps with two passes yield indices 0–2 twice, then null; repeat 0 starting from 1
        // cycles without end; zero steps give null at once.
        assertEquals(listOf(0, 1, 2, 0, 1, 2, null), walk(PlaybackCursor(3, 2), 7))
        assertEquals(listOf(1, 0, 1, 0, 1), walk(PlaybackCursor(2, 0, from = 1), 5))
        assertNull(PlaybackCursor(0, 0).next())
    }

    @Test fun timingScalesAndFormats() {
        // Speed 2 halves 1000 ms to 500; speed 0 yields 20,000 ms.
        assertEquals(500L, scaledMs(1000, 2f, 0, Random(1)))
        assertEquals(20_000L, scaledMs(1000, 0f, 0, Random(1)))
        // 10% jitter keeps 1000 ms within 900..1100 across 50 seeds.
        repeat(50) { assertTrue(scaledMs(1000, 1f, 10, Random(it)) in 900..1100) }
        val pts = (0..9).map { Pt(it.toFloat(), 0f, 0) }
        // Ten points reduced to four keep both ends and evenly spaced ones: x 0, 3, 6, 9.
        assertEquals(listOf(0f, 3f, 6f, 9f), downsample(pts, 4).map { it.x })
        assertEquals(listOf("999 ms", "1.5 s", "2 min 49 s"), listOf(999L, 1500L, 169_000L).map(::formatMs))
        assertEquals("2 steps · 1.2 s · loops forever", Macro("x", "x", listOf(Step.tap(0f, 0f), Step(StepType.WAIT, 640)), repeat = 0).summary())
    }

    @Test fun storeListsNewestFirstNamesFreshlyAndSkipsBrokenFiles() {
        val s = store
        s.save(Macro("a", "Macro 1"))
        Thread.sleep(2)
        s.save(Macro("b", "Macro 3"))
        File(app.filesDir, "macros/broken.json").writeText("{")
        assertEquals(listOf("b", "a"), s.all().map { it.id })
        // "Macro 1" and "Macro 3" are taken, so the lowest free number, 2, is offered; the broken
        // file is skipped, not thrown on.
        assertEquals("Macro 2", s.nextName())
        s.delete("a")
        assertNull(s.get("a"))
    }
}
