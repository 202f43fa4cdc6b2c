/*
 * Shows touch feedback as an overlay. liveStart(), liveMove() and liveEnd() draw the stroke in
 * progress. liveEnd(), or a direct flash(), adds a finished stroke to marks, and onDraw() fades
 * each mark by its age and drops it after FADE_MS. Redraws repeat each animation frame while any
 * mark remains. All points are in screen coordinates, and their time fields are ignored.
 */
package tech.ellavan.tapmacro

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View

/* Draws each gesture where it happened as finger rings and a path,
   fading out over FADE_MS. */
class TraceView(ctx: Context, private val dim: Int = 0) : View(ctx) {
    /**
     * born is an uptime timestamp, and onDraw() uses it to work out the mark's age for fading.
     */
    private class Mark(val pts: List<Pt>, val born: Long)

    private val marks = mutableListOf<Mark>()
    private val live = mutableListOf<Pt>()
    /**
     * This buffer is reused for getLocationOnScreen so nothing is allocated each frame.
     */
    private val loc = IntArray(2)
    private val density = resources.displayMetrics.density

    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3 * density
        color = Color.rgb(111, 227, 224)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        // At full strength the fill's alpha is 90; draw() scales it down together with the other
        // paints.
        color = Color.argb(90, 28, 95, 214)
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 4 * density
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = Color.rgb(111, 227, 224)
    }

    /* The stroke of the finger down right now; on lift it is flashed like any other mark. */
    fun liveStart(x: Float, y: Float) { live.clear(); live += Pt(x, y, 0); invalidate() }
    fun liveMove(x: Float, y: Float) { live += Pt(x, y, 0); invalidate() }
    fun liveEnd() {
        // A copy is taken because live is cleared on the next line.
        if (live.isNotEmpty()) flash(live.toList())
        live.clear()
        invalidate()
    }

    fun flash(pts: List<Pt>) {
        marks += Mark(pts, SystemClock.uptimeMillis())
        // When a 13th mark arrives, the oldest one is dropped.
        if (marks.size > 12) marks.removeAt(0)   // keep at most 12 marks
        invalidate()
    }

    override fun onDraw(c: Canvas) {
        if (dim != 0) c.drawColor(dim)   // optional dim backdrop
        getLocationOnScreen(loc)
        /* Marks are in screen coordinates; shift by the view's position on screen. */
        c.save()
        c.translate(-loc[0].toFloat(), -loc[1].toFloat())
        val now = SystemClock.uptimeMillis()
        // Marks past FADE_MS are removed before drawing, so the alpha below never goes negative.
        marks.removeAll { now - it.born > FADE_MS }
        // Alpha falls linearly with age: at 350 ms of 700, it is 255 × 0.5, which gives 127.
        for (m in marks) draw(c, m.pts, (255 * (1 - (now - m.born).toFloat() / FADE_MS)).toInt().coerceIn(0, 255))
        if (live.isNotEmpty()) draw(c, live, 255)
        c.restore()
        // Redrawing continues only while marks remain; the live stroke is redrawn through the
        // invalidate() calls in liveMove().
        if (marks.isNotEmpty()) postInvalidateOnAnimation()
    }

    private fun draw(c: Canvas, pts: List<Pt>, alpha: Int) {
        // The fill keeps its 90/255 share of the alpha, so an alpha of 127 gives a fill of 44.
        ring.alpha = alpha; line.alpha = alpha; fill.alpha = alpha * 90 / 255
        // The radius is 22 dp converted to pixels.
        val r = 22 * density
        val start = pts.first()
        // A single point draws only the start circle. A longer stroke also draws the path and a
        // ring at half the radius where it ends.
        if (pts.size > 1) {
            val path = Path().apply {
                moveTo(start.x, start.y)
                pts.drop(1).forEach { lineTo(it.x, it.y) }
            }
            c.drawPath(path, line)
            c.drawCircle(pts.last().x, pts.last().y, r * 0.5f, ring)
        }
        // The fill is drawn before the ring so the outline stays on top.
        c.drawCircle(start.x, start.y, r, fill)
        c.drawCircle(start.x, start.y, r, ring)
    }

    companion object { const val FADE_MS = 700L }
}
