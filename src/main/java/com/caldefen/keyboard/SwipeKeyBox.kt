/*
 * Axis-aligned key rectangle with derived width, center point and a hit test.
 */
package com.caldefen.keyboard

data class SwipeKeyBox(
    val char: String,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
) {
    val width: Float get() = right - left
    val cx: Float get() = (left + right) * 0.5f
    val cy: Float get() = (top + bottom) * 0.5f
    /**
     * Edges are inclusive, so a point on a shared border matches both neighbouring boxes.
     */
    fun contains(x: Float, y: Float): Boolean = x in left..right && y in top..bottom
}
