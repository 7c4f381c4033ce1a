/*
 * Converts between three coordinate spaces for an image crop: bitmap pixels, screen pixels of a
 * zoomed and panned image, and normalized 0..1 crop coordinates. computeBaseRect fits the bitmap
 * inside the viewport, and computeDisplayRect scales that size about the viewport center with a
 * clamped pan offset. normToScreen and screenToNormPoint map crop rects and touch points through
 * that display rect. diagonalNormRect and moveNormRect build or shift the normalized rect, and
 * normToBitmapBounds turns it into an integer pixel crop.
 */
package com.caldefen.keyboard

/**
 * Pure crop math without Android Canvas/View dependencies.
 */
object CropMath {

    /** Mutable rect. */
    data class FloatRect(
        var left: Float,
        var top: Float,
        var right: Float,
        var bottom: Float
    ) {
        fun set(left: Float, top: Float, right: Float, bottom: Float) {
            this.left = left; this.top = top; this.right = right; this.bottom = bottom
        }
        fun width(): Float = right - left
        fun height(): Float = bottom - top
        /**
         * Edges count as inside, since both ranges are closed.
         */
        fun contains(x: Float, y: Float): Boolean =
            x in left..right && y in top..bottom
    }

    data class IntCropBounds(
        val left: Int,
        val top: Int,
        val width: Int,
        val height: Int
    )

    /** Clamp pan to zoomed-image vs viewport bounds. Larger images → more pan headroom. */
    fun clampPan(
        tx: Float,
        ty: Float,
        baseW: Float,
        baseH: Float,
        zoom: Float,
        vw: Float,
        vh: Float
    ): Pair<Float, Float> {
        /**
         * Pan may shift the image by at most half of its overflow past the viewport. With baseW
         * 100, zoom 2 and vw 150, maxTx is (200-150)/2 = 25. An image no larger than the viewport
         * gets 0 and stays centered.
         */
        val maxTx = kotlin.math.max(0f, (baseW * zoom - vw) / 2f)
        val maxTy = kotlin.math.max(0f, (baseH * zoom - vh) / 2f)
        return tx.coerceIn(-maxTx, maxTx) to ty.coerceIn(-maxTy, maxTy)
    }

    /**
     * Base (unzoomed) image rect for fitInside scaling inside [vw]×[vh] viewport.
     */
    fun computeBaseRect(vw: Float, vh: Float, bitmapW: Int, bitmapH: Int): FloatRect {
        // Degenerate sizes yield an empty rect at the origin instead of dividing by zero.
        if (vw <= 0f || vh <= 0f || bitmapW <= 0 || bitmapH <= 0) {
            return FloatRect(0f, 0f, 0f, 0f)
        }
        // The smaller ratio keeps the whole bitmap visible. With a 200×100 viewport and a 400×100
        // bitmap, the scale is min(0.5, 1) = 0.5, giving a 200×50 rect with top 25.
        val baseScale = minOf(vw / bitmapW.toFloat(), vh / bitmapH.toFloat())
        val baseW = bitmapW * baseScale
        val baseH = bitmapH * baseScale
        val baseLeft = (vw - baseW) / 2f
        val baseTop = (vh - baseH) / 2f
        return FloatRect(
            baseLeft, baseTop,
            baseLeft + baseW, baseTop + baseH
        )
    }

    fun computeDisplayRect(
        base: FloatRect,
        zoom: Float,
        tx: Float,
        ty: Float,
        vw: Float,
        vh: Float
    ): FloatRect {
        val baseW = base.width()
        val baseH = base.height()
        val scaledW = baseW * zoom
        val scaledH = baseH * zoom
        // Only the base size is used, not its position: the scaled image is centered on the
        // viewport center plus the clamped pan.
        val (ctx, cty) = clampPan(tx, ty, baseW, baseH, zoom, vw, vh)
        val cx = vw / 2f + ctx
        val cy = vh / 2f + cty
        return FloatRect(
            cx - scaledW / 2f, cy - scaledH / 2f,
            cx + scaledW / 2f, cy + scaledH / 2f
        )
    }

    fun diagonalNormRect(
        startX: Float,
        startY: Float,
        endX: Float,
        endY: Float,
        minNormSpanX: Float,
        minNormSpanY: Float
    ): FloatRect {
        // Start and end may be in any order. left is clamped so a minimum span still fits, and
        // right is forced at least that span past left. With start 0.9, end 0.95 and span 0.2,
        // this gives left 0.8 and right 1.0.
        val left = minOf(startX, endX).coerceIn(0f, 1f - minNormSpanX)
        val top = minOf(startY, endY).coerceIn(0f, 1f - minNormSpanY)
        val right = maxOf(startX, endX).coerceIn(left + minNormSpanX, 1f)
        val bottom = maxOf(startY, endY).coerceIn(top + minNormSpanY, 1f)
        return FloatRect(left, top, right, bottom)
    }

    fun moveNormRect(norm: FloatRect, dx: Float, dy: Float): FloatRect {
        // The size is kept, floored at 0.01. Only the position moves, clamped so the rect stays
        // inside 0..1.
        val nw = norm.width().coerceIn(0.01f, 1f)
        val nh = norm.height().coerceIn(0.01f, 1f)
        val nl = (norm.left + dx).coerceIn(0f, 1f - nw)
        val nt = (norm.top + dy).coerceIn(0f, 1f - nh)
        return FloatRect(nl, nt, nl + nw, nt + nh)
    }

    /** Normalized crop rect → bitmap pixel crop (always ≥1×1). */
    fun normToBitmapBounds(norm: FloatRect, bitmapW: Int, bitmapH: Int): IntCropBounds {
        // A bitmap one pixel wide or tall is cropped whole.
        if (bitmapW <= 1 || bitmapH <= 1) {
            return IntCropBounds(0, 0, kotlin.math.max(1, bitmapW), kotlin.math.max(1, bitmapH))
        }
        // Pixel edges are truncated. Right and bottom are forced at least one past left and top.
        // For norm 0.25..0.5 on width 100, left is 25, right is 50 and the width is 25.
        val left = (norm.left.coerceIn(0f, 1f) * bitmapW).toInt().coerceIn(0, bitmapW - 1)
        val top = (norm.top.coerceIn(0f, 1f) * bitmapH).toInt().coerceIn(0, bitmapH - 1)
        val right = (norm.right.coerceIn(0f, 1f) * bitmapW).toInt().coerceIn(left + 1, bitmapW)
        val bottom = (norm.bottom.coerceIn(0f, 1f) * bitmapH).toInt().coerceIn(top + 1, bitmapH)
        return IntCropBounds(left, top, right - left, bottom - top)
    }

    /** Normalized crop rect → screen pixels within display rect. */
    fun normToScreen(norm: FloatRect, display: FloatRect): FloatRect {
        val dw = display.width()
        val dh = display.height()
        return FloatRect(
            display.left + norm.left * dw,
            display.top + norm.top * dh,
            display.left + norm.right * dw,
            display.top + norm.bottom * dh
        )
    }

    /** Screen coords → normalized image coords (0..1). */
    fun screenToNormPoint(x: Float, y: Float, display: FloatRect): Pair<Float, Float> {
        // A zero-sized display maps every point to the origin instead of dividing by zero.
        if (display.width() <= 0f || display.height() <= 0f) return 0f to 0f
        // Touches outside the image are clamped onto its nearest edge.
        return ((x - display.left) / display.width()).coerceIn(0f, 1f) to
            ((y - display.top) / display.height()).coerceIn(0f, 1f)
    }
}
