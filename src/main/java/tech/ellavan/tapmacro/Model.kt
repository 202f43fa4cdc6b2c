/*
 * Holds shared timing limits and formatMs, which picks a unit by size: plain milliseconds, seconds
 * with one decimal, or whole minutes and seconds.
 */
package tech.ellavan.tapmacro

import java.util.Locale

/** Long-press threshold in milliseconds. */
const val LONG_PRESS_MS = 500L

/** Upper limit for the duration of a single gesture, in milliseconds. */
const val MAX_GESTURE_MS = 59_000L

/** Human-readable duration (169000 -> "2 min 49 s"). */
fun formatMs(ms: Long): String = when {
    ms < 1_000 -> "$ms ms"
    // Locale.US fixes the decimal point, so 1500 gives "1.5 s" in every locale.
    ms < 60_000 -> String.format(Locale.US, "%.1f s", ms / 1000.0)
    else -> "${ms / 60_000} min ${(ms % 60_000) / 1000} s"
}
