/*
 * Holds one macro step as plain data: its kind, the delay before it, a start point, a duration
 * and, for swipes only, a path of points. Display text is built from that data, and the end point
 * comes from the last path point. sanitized() turns any step into one that can be launched, and it
 * relies on withSwipeEnds() to build a missing swipe path. The tap() and swipe() factories supply
 * the default hold and delay values.
 */
package tech.ellavan.tapmacro

import kotlin.math.roundToInt

data class Step(
    val type: StepType,
    val delayMs: Long = 0,
    val x: Float = 0f,
    val y: Float = 0f,
    val durationMs: Long = 0,
    val points: List<Pt> = emptyList(),
    val note: String = "",
) {
    /**
     * The end point is the last path point; with no points it falls back to (x, y), so a tap ends
     * where it starts.
     */
    val endX: Float get() = points.lastOrNull()?.x ?: x
    val endY: Float get() = points.lastOrNull()?.y ?: y

    /**
     * The 500 ms threshold works like this: a 60 ms hold (the tap() default) is a plain tap, while
     * a 500 ms hold counts as a long press.
     */
    val isLongPress get() = type == StepType.TAP && durationMs >= LONG_PRESS_MS

    fun title() = if (isLongPress) "Long press" else type.label

    fun detail() = when (type) {
        StepType.TAP -> "at ${x.roundToInt()}, ${y.roundToInt()} · hold ${durationMs} ms"
        StepType.SWIPE -> "${x.roundToInt()}, ${y.roundToInt()} → ${endX.roundToInt()}, ${endY.roundToInt()} · ${durationMs} ms"
        StepType.WAIT -> "do nothing"
        else -> "system button"
    }

    /* The curve drags with its endpoints so the path shape survives an endpoint edit. */
    fun withSwipeEnds(sx: Float, sy: Float, ex: Float, ey: Float): Step {
        // With fewer than two points, a straight two-point path is built instead. Its end time is
        // durationMs but at least 1, so a zero-duration step still ends after its start at t 0.
        val warped = if (points.size >= 2) warpPath(points, sx, sy, ex, ey)
        else listOf(Pt(sx, sy, 0), Pt(ex, ey, durationMs.coerceAtLeast(1)))
        return copy(x = sx, y = sy, points = warped)
    }

    /* Keeps a step launchable: clamps negative delay and coords, clamps the duration
       per type, gives a swipe a missing second endpoint and drops points from non-swipes. */
    fun sanitized(): Step {
        val s = copy(
            delayMs = delayMs.coerceAtLeast(0),
            x = x.coerceAtLeast(0f),
            y = y.coerceAtLeast(0f),
            durationMs = when (type) {
                // A tap is clamped to 1..59000 ms and a swipe to 10..59000 ms, so a 3 ms swipe
                // becomes 10 ms. Every other type gets 0.
                StepType.TAP -> durationMs.coerceIn(1, MAX_GESTURE_MS)
                StepType.SWIPE -> durationMs.coerceIn(10, MAX_GESTURE_MS)
                else -> 0
            },
        )
        return when {
            // A swipe with no path gets a straight 300 px downward drag, so (100, 200) becomes
            // (100, 500). It is built from s, so the end time uses the clamped duration.
            type == StepType.SWIPE && s.points.size < 2 -> s.withSwipeEnds(s.x, s.y, s.x, s.y + 300)
            type != StepType.SWIPE && s.points.isNotEmpty() -> s.copy(points = emptyList())
            else -> s
        }
    }

    companion object {
        fun tap(x: Float, y: Float, holdMs: Long = 60, delayMs: Long = 500) =
            Step(StepType.TAP, delayMs, x, y, holdMs)

        /**
         * points must not be empty, because first() throws on an empty list.
         */
        fun swipe(points: List<Pt>, durationMs: Long, delayMs: Long = 500) = Step(
            StepType.SWIPE, delayMs,
            points.first().x, points.first().y, durationMs, points,
        )
    }
}
