/*
 * Rebuilds an HSV color from three seek bars as the user drags, storing it in a caller-held color
 * holder and redrawing the preview dot.
 */
package com.caldefen.keyboard

import android.graphics.Color
import android.view.View
import android.widget.SeekBar
import kotlin.jvm.internal.Ref

class ColorSeekListener(
    private val hsv: FloatArray,
    private val hueSeek: SeekBar,
    private val satSeek: SeekBar,
    private val valSeek: SeekBar,
    private val selectedColor: Ref.IntRef,
    private val previewCircle: View,
    private val activity: SettingsActivity,
) : SeekBar.OnSeekBarChangeListener {
    override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
        // Progress changes made in code are ignored, so setting bar positions programmatically
        // does not overwrite the selected color.
        if (fromUser) {
            hsv[0] = hueSeek.progress.toFloat()
            // Saturation and value bars are read as percentages, e.g. progress 50 becomes 0.5; hue
            // progress is used directly as degrees.
            hsv[1] = satSeek.progress.toFloat() / 100f
            hsv[2] = valSeek.progress.toFloat() / 100f
            // Every bar's progress is read, not just seekBar, so one instance can serve all three
            // bars.
            selectedColor.element = Color.HSVToColor(hsv)
            refreshPreviewDot(previewCircle, selectedColor, activity)
        }
    }
    override fun onStartTrackingTouch(seekBar: SeekBar?) = Unit
    override fun onStopTrackingTouch(seekBar: SeekBar?) = Unit
}
