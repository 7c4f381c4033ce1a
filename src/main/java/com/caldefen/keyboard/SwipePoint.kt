package com.caldefen.keyboard

/**
 * Immutable x, y coordinate pair with data-class value equality.
 */
data class SwipePoint(val x: Float, val y: Float)
