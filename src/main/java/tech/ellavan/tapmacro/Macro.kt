package tech.ellavan.tapmacro

data class Macro(
    val id: String,
    val name: String,
    val steps: List<Step> = emptyList(),
    val repeat: Int = 1,            // 0 = loop forever, 1..n = passes
    val speed: Float = 1f,
    val waitJitterPct: Int = 0,
    val posJitterPx: Int = 0,
    val startDelayMs: Long = 2000,
    val screenW: Int = 0, val screenH: Int = 0,
    val created: Long = 0, val updated: Long = 0,
    val lastRunAt: Long = 0
) {
    /** Duration of one pass at 1x. */
    fun oneRunMs(): Long = steps.sumOf { it.delayMs + it.durationMs }

    fun summary(): String {
        val r = when (repeat) { 0 -> "loops forever"; 1 -> "runs once"; else -> "runs ×$repeat" }
        return "${steps.size} steps · ${formatMs(oneRunMs())} · $r"
    }
}
