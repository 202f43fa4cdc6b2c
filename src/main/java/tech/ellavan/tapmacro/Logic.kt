package tech.ellavan.tapmacro

import kotlin.math.hypot
import kotlin.math.roundToLong
import kotlin.random.Random

/**
 * Shift a recorded path so it starts at (sx, sy) and ends at (ex, ey). Each point
 * gets the start and end offsets blended by its progress along the path: by length,
 * or by time for a path that barely moves, or by index when there is no time span.
 */
fun warpPath(points: List<Pt>, sx: Float, sy: Float, ex: Float, ey: Float): List<Pt> {
    if (points.isEmpty()) return points
    val dx0 = sx - points.first().x; val dy0 = sy - points.first().y
    val dxN = ex - points.last().x;  val dyN = ey - points.last().y

    val cum = FloatArray(points.size)
    for (i in 1 until points.size) {
        cum[i] = cum[i - 1] + hypot(
            (points[i].x - points[i - 1].x).toDouble(),
            (points[i].y - points[i - 1].y).toDouble()
        ).toFloat()
    }
    val origLen = cum.last()
    val origDur = points.last().t - points.first().t

    return points.mapIndexed { i, p ->
        val s = when {
            points.size == 1 -> 0f
            origLen > 0.5f -> cum[i] / origLen
            origDur > 0 -> (p.t - points.first().t).toFloat() / origDur.toFloat()
            else -> i.toFloat() / (points.size - 1)
        }
        Pt(p.x + dx0 + (dxN - dx0) * s, p.y + dy0 + (dyN - dy0) * s, p.t)
    }
}

/** Resample to at most [max] evenly spaced indices (keeps first & last). */
fun downsample(pts: List<Pt>, max: Int): List<Pt> {
    if (pts.size <= max) return pts.toList()
    val out = ArrayList<Pt>(max)
    val step = (pts.size - 1).toDouble() / (max - 1).toDouble()
    for (k in 0 until max)
        out += pts[((k * step).roundToLong().toInt()).coerceAtMost(pts.size - 1)]
    return out
}

/** Apply the 1/speed multiplier (and ±jitter%) to a millisecond duration. */
fun scaledMs(ms: Long, speed: Float, jitterPct: Int, rnd: Random): Long {
    val s = speed.coerceIn(0.05f, 20f)
    val jm = if (jitterPct > 0)
        1.0 + (rnd.nextDouble(-jitterPct.toDouble(), jitterPct.toDouble()) / 100.0) else 1.0
    return (ms.toDouble() / s.toDouble() * jm).roundToLong().coerceAtLeast(0L)
}
