package tech.ellavan.tapmacro

/** One sampled point: position and time. */
data class Pt(val x: Float, val y: Float, val t: Long)
