/*
 * Builds one Step from a single finger stroke. The caller must call down() first, then move() any
 * number of times, then up() to get the step, or cancel() to drop the stroke. pts and downAt are
 * shared across these calls, and every sample time is stored in ms since down().
 */
package tech.ellavan.tapmacro

import kotlin.math.hypot
import kotlin.math.max

/* Turns raw touch-screen motion into a step: a finger that barely moved is a tap
   (hold time taken from how long it rested), anything more is a swipe at the
   finger's own speed. */
class StrokeRecorder(
    private val slopPx: Float,
    private val maxPoints: Int = 120,
) {
    /**
     * The first sample is always the down point at t 0.
     */
    private val pts = mutableListOf<Pt>()
    private var downAt = 0L
    var active = false
        private set

    fun down(x: Float, y: Float, now: Long) {
        pts.clear()
        downAt = now
        active = true
        pts.add(Pt(x, y, 0))
    }

    fun move(x: Float, y: Float, now: Long) {
        // Moves that arrive before down() or after up() or cancel() are ignored.
        if (!active) return
        val last = pts.last()
        val t = now - downAt
        /* Sample at least every 16 ms (about 60 Hz), or whenever the finger
           has moved past the slop since the last sample. */
        if (t - last.t >= 16 ||
            hypot(x - last.x, y - last.y) >= slopPx) pts.add(Pt(x, y, t))
    }

    /**
     * This must follow down(): after cancel(), or before any down(), pts is empty and last()
     * throws.
     */
    fun up(x: Float, y: Float, now: Long, delayMs: Long): Step {
        active = false
        // The total is at least 1 ms, so the hold time and lift time stay positive even when down
        // and up share a timestamp.
        val total = (now - downAt).coerceAtLeast(1)
        /* Add the lift point unless the last sample already matches it. */
        if (pts.last().t != total || pts.last().x != x || pts.last().y != y)
            pts.add(Pt(x, y, total))
        val origin = pts.first()
        var maxDist = 0f
        // Distance is measured from the down point, not between samples. A finger that strays past
        // the slop and comes back still counts as a swipe; with a slop of 10 px, a farthest point
        // 8 px away gives a tap.
        for (p in pts.drop(1)) maxDist = max(maxDist, hypot(p.x - origin.x, p.y - origin.y))
        return if (maxDist <= slopPx) {
            Step.tap(origin.x, origin.y, total, delayMs)
        } else {
            // The path is capped at maxPoints samples. The 10 ms floor matches the minimum swipe
            // duration in Step.sanitized().
            Step.swipe(downsample(pts, maxPoints), total.coerceAtLeast(10), delayMs)
        }
    }

    fun cancel() {
        active = false
        pts.clear()
    }
}
