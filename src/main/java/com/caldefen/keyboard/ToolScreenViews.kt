/*
 * Top-level Context extensions build themed screen views in code, taking colours from the shared
 * palette and converting every pixel size through dp so layouts scale with screen density.
 */
package com.caldefen.keyboard

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/** Palette and view helpers shared by the clipboard, OCR and voice history screens (views built in code). */
internal val CANVAS = Color.rgb(244, 246, 251)
internal const val SURFACE = Color.WHITE
internal val INK = Color.rgb(25, 32, 49)
internal val MUTED = Color.rgb(92, 102, 124)
internal val ACCENT = Color.rgb(81, 100, 230)
internal val BORDER = Color.rgb(229, 233, 242)

/** The padded vertical column of a screen, laid out left-to-right in English and right-to-left in Persian. */
internal fun Context.screenColumn(isEn: Boolean) = LinearLayout(this).apply {
    orientation = LinearLayout.VERTICAL
    layoutDirection = if (isEn) View.LAYOUT_DIRECTION_LTR else View.LAYOUT_DIRECTION_RTL
    setPadding(dp(16), dp(18), dp(16), dp(24))
}

/**
 * The image is tinted with ACCENT and fixed at 34 by 34 dp; 7 dp padding on each side leaves a 20
 * dp area for the image.
 */
internal fun Context.icon(res: Int, label: String) = ImageView(this).apply {
    setImageResource(res)
    setColorFilter(ACCENT)
    contentDescription = label
    setPadding(dp(7), dp(7), dp(7), dp(7))
    layoutParams = LinearLayout.LayoutParams(dp(34), dp(34))
}

internal fun Context.text(value: String, size: Int, color: Int, bold: Boolean) = TextView(this).apply {
    text = value
    // The textSize setter reads its value as scaled pixels, so size is not passed through dp.
    textSize = size.toFloat()
    setTextColor(color)
    if (bold) typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
}

internal fun Context.rounded(bg: Int, radius: Int, stroke: Int) = GradientDrawable().apply {
    setColor(bg)
    cornerRadius = dp(radius).toFloat()
    // A stroke colour of zero means no border; any other value draws a 1 dp line.
    if (stroke != 0) setStroke(dp(1), stroke)
}

/**
 * The result is truncated, not rounded: at density 2.625, a value of 7 gives 18.375, which becomes
 * 18.
 */
internal fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
