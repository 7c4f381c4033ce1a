/*
 * Pairs a key label with its rectangle and derives the centre point from it.
 */
package com.caldefen.keyboard

import android.graphics.RectF

data class KeyHitBox(val char: String, val rect: RectF) {
    val cx: Float get() = rect.centerX()
    val cy: Float get() = rect.centerY()
}
