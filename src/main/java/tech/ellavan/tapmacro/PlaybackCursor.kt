/*
 * Hands out step indices one at a time through next. Each pass wraps back to zero, and passes are
 * counted against repeat until the run ends.
 */
package tech.ellavan.tapmacro

/**
 * Walks the step list for playback, looping until the repeat count is reached
 * (a repeat count of 0 loops forever).
 */
class PlaybackCursor(private val size: Int, private val repeat: Int, from: Int = 0) {

    private var started = false

    /**
     * from is clamped into the valid range, so 7 with size 3 starts at 2. With size 0 it becomes
     * 0, and next returns null anyway.
     */
    var index = from.coerceIn(0, (size - 1).coerceAtLeast(0))
        private set

    /** Which 1-based time through the sequence we are on. */
    var pass = 1
        private set

    /**
     * The next step index, or null when the sequence is done. Each repeat wraps back to zero,
     * so a two-pass run of three steps from 0 is 0 1 2 0 1 2.
     */
    fun next(): Int? {
        if (size == 0) return null
        // The first call starts the sequence rather than moving past its first step.
        if (!started) { started = true; return index }
        if (++index < size) return index
        // With repeat 2 and size 3, passing index 2 on pass 2 ends the run here.
        if (repeat != 0 && pass >= repeat) return null
        pass++
        index = 0
        return index
    }
}
