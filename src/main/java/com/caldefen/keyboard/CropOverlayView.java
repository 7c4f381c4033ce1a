/*
 * Shows one bitmap fitted to the view and lets the user zoom it (pinch or double tap), pan it, and
 * edit a crop rectangle by dragging a corner, moving the whole rectangle, or drawing a new one
 * from an empty spot on the image. The crop is kept in normalized image coordinates, so zoom and
 * pan never change it. Each frame and each touch rebuild the on-screen image rectangle from
 * CropMath's fitted base rect, zoomScale and pan, then map the crop through normToScreen. Touches
 * go first to the scale detector, then to the double-tap detector, then to one-finger crop
 * editing. setBitmap must be called first, because drawing and touch handling stop early while
 * bitmap is null.
 */
package com.caldefen.keyboard;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewParent;

import kotlin.Pair;
import kotlin.ranges.RangesKt;

/**
 * Free-form crop overlay with pinch zoom and pan.
 * Normalized rect coordinates are stored relative to the image [0,1]; export maps to bitmap pixels.
 */
public final class CropOverlayView extends View {

    /**
     * ACTION_DOWN picks a mode by hit test, ACTION_MOVE uses it to decide which edges change, and
     * onDraw shows the thirds grid only for one-finger modes. MULTI_PAN is set by a pinch or a
     * second finger, and it makes moves leave the crop unchanged.
     */
    public enum DragMode { NONE, MOVE, TL, TR, BL, BR, DRAW_DIAGONAL, MULTI_PAN }

    /**
     * Null until setBitmap is called, and every drawing, gesture and export path returns early
     * while it is null.
     */
    private Bitmap bitmap;

    // Normalized crop rect (0..1)
    private CropMath.FloatRect normCrop = new CropMath.FloatRect(0.08f, 0.08f, 0.92f, 0.92f);

    // Multi-touch zoom/pan
    private float zoomScale = 1f;
    /**
     * Pan is a screen-pixel offset passed to computeDisplayRect and clampPan. zoomScale stays
     * between 1 and 5 during a pinch and is set to 2.4 by a double tap.
     */
    private float panX = 0f;
    private float panY = 0f;
    /**
     * These hold the pinch focus from the previous onScale call, so each call adds only the finger
     * movement since then.
     */
    private float prevFocusX, prevFocusY;

    private final Paint dimPaint = new Paint();
    {
        // Paints the shade drawn over the part of the image outside the crop.
        dimPaint.setColor(Color.parseColor("#8C080C18"));
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        borderPaint.setColor(Color.parseColor("#7C92FF"));
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(5f);
    }

    private final Paint gridPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        gridPaint.setColor(Color.argb(90, 255, 255, 255));
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(2f);
    }

    private final Paint bracketPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        bracketPaint.setColor(Color.WHITE);
        bracketPaint.setStyle(Paint.Style.STROKE);
        bracketPaint.setStrokeCap(Paint.Cap.ROUND);
        bracketPaint.setStrokeWidth(9f);
    }

    private final Paint handleFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        handleFillPaint.setColor(Color.WHITE);
        handleFillPaint.setStyle(Paint.Style.FILL);
    }

    private final Paint handleStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        handleStrokePaint.setColor(Color.parseColor("#526FCB"));
        handleStrokePaint.setStyle(Paint.Style.STROKE);
        handleStrokePaint.setStrokeWidth(4f);
    }

    private final Paint zoomPillBgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        zoomPillBgPaint.setColor(Color.argb(175, 16, 21, 33));
        zoomPillBgPaint.setStyle(Paint.Style.FILL);
    }

    private final Paint zoomPillTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    {
        zoomPillTextPaint.setColor(Color.WHITE);
        // The text size is 12 scaled by display density, so the label keeps the same physical size
        // across screens.
        zoomPillTextPaint.setTextSize(12f * getResources().getDisplayMetrics().density);
    }

    private DragMode dragMode = DragMode.NONE;
    /**
     * downX/downY hold the touch-down point and are used for the diagonal-draw threshold.
     * lastX/lastY hold the last point that was handled, and each move is measured from it.
     */
    private float downX, downY;
    private float lastX, lastY;

    // Diagonal draw: fixed anchor corner in normalized space
    private float anchorNormX, anchorNormY;
    /**
     * Stays false until the finger has travelled 10dp from the down point, so a plain tap on empty
     * image area does not replace the crop.
     */
    private boolean diagonalMoved;

    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public CropOverlayView(Context context) {
        super(context);

        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                // Saving the focus here makes the first onScale pan delta zero. Setting MULTI_PAN
                // stops the one-finger branch from editing the crop during the pinch.
                prevFocusX = detector.getFocusX();
                prevFocusY = detector.getFocusY();
                dragMode = DragMode.MULTI_PAN;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (bitmap == null) return false;
                CropMath m = CropMath.INSTANCE;
                CropMath.FloatRect base = m.computeBaseRect(getWidth(), getHeight(),
                        bitmap.getWidth(), bitmap.getHeight());
                // When the fitted image has zero width, zoom and pan are left as they are.
                if (base.width() <= 0) return false;

                float oldZoom = zoomScale;
                // The new zoom is clamped to the range 1 to 5, and ratio is the zoom change
                // actually applied. Example: zoom 4 with factor 1.5 gives 6, which is clamped to
                // 5, so ratio is 1.25.
                float newZoom = RangesKt.coerceIn(zoomScale * detector.getScaleFactor(), 1f, 5f);
                float ratio = newZoom / oldZoom;
                float cx = getWidth() / 2f;
                float cy = getHeight() / 2f;
                float focusX = detector.getFocusX();
                float focusY = detector.getFocusY();

                // Keep the image point under the focus fixed while scaling, then follow the focus movement
                float dx = focusX - prevFocusX;
                float dy = focusY - prevFocusY;

                // The formula scales the distance from the focus to the point cx+panX by ratio,
                // which keeps that point's offset from the focus proportional, and then adds the
                // focus drift. Example: cx 500, panX 0, focusX 300, ratio 2 gives 200*2-200 = 200
                // before drift.
                panX = ((panX + cx - focusX) * ratio - (cx - focusX)) + dx;
                panY = ((panY + cy - focusY) * ratio - (cy - focusY)) + dy;
                zoomScale = newZoom;

                // Clamping happens after zoomScale is updated, because clampPan's allowed range
                // depends on the new zoom.
                Pair<Float, Float> c = m.clampPan(panX, panY, base.width(), base.height(), zoomScale, getWidth(), getHeight());
                panX = c.getFirst();
                panY = c.getSecond();
                prevFocusX = focusX;
                prevFocusY = focusY;
                invalidate();
                return true;
            }
        });

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (bitmap == null) return false;
                CropMath m = CropMath.INSTANCE;
                CropMath.FloatRect base = m.computeBaseRect(getWidth(), getHeight(),
                        bitmap.getWidth(), bitmap.getHeight());
                if (base.width() <= 0) return false;

                // A double tap toggles the zoom. Above 1.25 it resets; otherwise it zooms to 2.4
                // around the tapped point. Example: at 1x, with a 1000px-wide view and a tap at
                // x=200, panX becomes 2.4*300-300 = 420 before clamping.
                if (zoomScale > 1.25f) {
                    resetZoom();
                } else {
                    float oldZoom = zoomScale;
                    float newZoom = 2.4f;
                    float ratio = newZoom / oldZoom;
                    float cx = getWidth() / 2f;
                    float cy = getHeight() / 2f;
                    panX = ratio * (panX + cx - e.getX()) - (cx - e.getX());
                    panY = ratio * (panY + cy - e.getY()) - (cy - e.getY());
                    zoomScale = newZoom;
                    Pair<Float, Float> c = m.clampPan(panX, panY, base.width(), base.height(), zoomScale, getWidth(), getHeight());
                    panX = c.getFirst();
                    panY = c.getSecond();
                    // The second tap's down is consumed here, so its later moves reach the
                    // one-finger code. With mode NONE they return false instead of editing the
                    // crop.
                    dragMode = DragMode.NONE;
                    invalidate();
                }
                return true;
            }
        });
    }

    /**
     * Returns an empty rect when there is no bitmap, and callers treat any width or height of zero
     * or less as nothing to draw or hit.
     */
    private CropMath.FloatRect currentDisplayFloatRect() {
        if (bitmap == null) return new CropMath.FloatRect(0f, 0f, 0f, 0f);
        CropMath m = CropMath.INSTANCE;
        CropMath.FloatRect base = m.computeBaseRect(getWidth(), getHeight(), bitmap.getWidth(), bitmap.getHeight());
        return m.computeDisplayRect(base, zoomScale, panX, panY, getWidth(), getHeight());
    }

    /**
     * Resets zoom, pan and the crop to the default inset of 0.08 to 0.92 on each axis. Passing
     * null turns off drawing and touch handling.
     */
    public void setBitmap(Bitmap bmp) {
        this.bitmap = bmp;
        zoomScale = 1f;
        panX = 0f;
        panY = 0f;
        normCrop = new CropMath.FloatRect(0.08f, 0.08f, 0.92f, 0.92f);
        invalidate();
    }

    public void resetZoom() {
        zoomScale = 1f;
        panX = 0f;
        panY = 0f;
        invalidate();
    }

    /** Full source image as crop (normalized full frame). */
    public void selectFullImage() {
        normCrop = new CropMath.FloatRect(0f, 0f, 1f, 1f);
        invalidate();
    }

    /**
     * Maps the normalized crop to integer pixel bounds through normToBitmapBounds and copies that
     * region out of the source bitmap. Returns null when there is no bitmap.
     */
    public Bitmap getCroppedBitmap() {
        if (bitmap == null) return null;
        CropMath.IntCropBounds c = CropMath.INSTANCE.normToBitmapBounds(normCrop, bitmap.getWidth(), bitmap.getHeight());
        return Bitmap.createBitmap(bitmap, c.getLeft(), c.getTop(), c.getWidth(), c.getHeight());
    }

    // Scratch rects reused every onDraw (avoids per-frame allocation)
    private final RectF drawImageRect = new RectF();
    private final RectF drawCropRect = new RectF();

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The background is filled on every frame, including frames with no bitmap.
        canvas.drawColor(Color.parseColor("#101521"));
        if (bitmap == null) return;

        CropMath.FloatRect displayRect = currentDisplayFloatRect();
        if (displayRect.width() <= 0 || displayRect.height() <= 0) return;

        CropMath m = CropMath.INSTANCE;
        CropMath.FloatRect cropScreen = m.normToScreen(normCrop, displayRect);
        drawImageRect.set(displayRect.getLeft(), displayRect.getTop(), displayRect.getRight(), displayRect.getBottom());
        drawCropRect.set(cropScreen.getLeft(), cropScreen.getTop(), cropScreen.getRight(), cropScreen.getBottom());

        canvas.save();
        // When zoomed, the image rectangle reaches past the view, so drawing is clipped to the
        // view's bounds.
        canvas.clipRect(0f, 0f, (float) getWidth(), (float) getHeight());
        canvas.drawBitmap(bitmap, null, drawImageRect, null);
        // These bounds are the visible part of the image, so the shade covers only image pixels
        // and never the empty background.
        float imgLoX = Math.max(0f, drawImageRect.left);
        float imgLoY = Math.max(0f, drawImageRect.top);
        float imgHiX = Math.min((float) getWidth(), drawImageRect.right);
        float imgHiY = Math.min((float) getHeight(), drawImageRect.bottom);

        // The top and bottom bands span the full visible width. The left and right bands span only
        // the crop's vertical range, so no area is shaded twice. Each band is drawn only when the
        // crop edge leaves a gap.
        if (drawCropRect.top > imgLoY)
            canvas.drawRect(imgLoX, imgLoY, imgHiX, Math.min(drawCropRect.top, imgHiY), dimPaint);
        if (drawCropRect.bottom < imgHiY)
            canvas.drawRect(imgLoX, Math.max(drawCropRect.bottom, imgLoY), imgHiX, imgHiY, dimPaint);
        if (drawCropRect.left > imgLoX)
            canvas.drawRect(imgLoX, Math.max(drawCropRect.top, imgLoY), Math.min(drawCropRect.left, imgHiX),
                    Math.min(drawCropRect.bottom, imgHiY), dimPaint);
        if (drawCropRect.right < imgHiX)
            canvas.drawRect(Math.max(drawCropRect.right, imgLoX), Math.max(drawCropRect.top, imgLoY), imgHiX,
                    Math.min(drawCropRect.bottom, imgHiY), dimPaint);

        // The rule-of-thirds grid appears only while a corner, move or draw drag is active. It is
        // skipped when a cell would be 12px or smaller.
        if (dragMode != DragMode.NONE && dragMode != DragMode.MULTI_PAN) {
            float cellW = drawCropRect.width() / 3f;
            float cellH = drawCropRect.height() / 3f;
            if (cellW > 12 && cellH > 12) {
                for (int i = 1; i < 3; i++) {
                    float vx = drawCropRect.left + cellW * i;
                    canvas.drawLine(vx, drawCropRect.top, vx, drawCropRect.bottom, gridPaint);
                    float hy = drawCropRect.top + cellH * i;
                    canvas.drawLine(drawCropRect.left, hy, drawCropRect.right, hy, gridPaint);
                }
            }
        }

        canvas.drawRect(drawCropRect, borderPaint);

        // Bracket arms are 20dp long, capped at 35% of the crop's shorter side. Example: at
        // density 3 on a crop 40px tall, the length is min(60, 14) = 14. The brackets are dropped
        // once the length is 4px or less.
        float bracketLen = 20f * getResources().getDisplayMetrics().density;
        float minDim = Math.min(drawCropRect.width(), drawCropRect.height());
        bracketLen = Math.min(bracketLen, minDim * 0.35f);
        if (bracketLen > 4) {
            canvas.drawLine(drawCropRect.left, drawCropRect.top + bracketLen, drawCropRect.left, drawCropRect.top, bracketPaint);
            canvas.drawLine(drawCropRect.left, drawCropRect.top, drawCropRect.left + bracketLen, drawCropRect.top, bracketPaint);
            canvas.drawLine(drawCropRect.right - bracketLen, drawCropRect.top, drawCropRect.right, drawCropRect.top, bracketPaint);
            canvas.drawLine(drawCropRect.right, drawCropRect.top, drawCropRect.right, drawCropRect.top + bracketLen, bracketPaint);
            canvas.drawLine(drawCropRect.left, drawCropRect.bottom - bracketLen, drawCropRect.left, drawCropRect.bottom, bracketPaint);
            canvas.drawLine(drawCropRect.left, drawCropRect.bottom, drawCropRect.left + bracketLen, drawCropRect.bottom, bracketPaint);
            canvas.drawLine(drawCropRect.right - bracketLen, drawCropRect.bottom, drawCropRect.right, drawCropRect.bottom, bracketPaint);
            canvas.drawLine(drawCropRect.right, drawCropRect.bottom, drawCropRect.right, drawCropRect.bottom - bracketLen, bracketPaint);
        }

        // Each dot is drawn as a fill and then an outline at the same 7.5dp radius, so the outline
        // sits on top.
        float handleDotRadius = 7.5f * getResources().getDisplayMetrics().density;
        for (Pair<Float, Float> corner : new Pair[]{
                new Pair<>(drawCropRect.left, drawCropRect.top),
                new Pair<>(drawCropRect.right, drawCropRect.top),
                new Pair<>(drawCropRect.left, drawCropRect.bottom),
                new Pair<>(drawCropRect.right, drawCropRect.bottom),
        }) {
            canvas.drawCircle(corner.getFirst(), corner.getSecond(), handleDotRadius, handleFillPaint);
            canvas.drawCircle(corner.getFirst(), corner.getSecond(), handleDotRadius, handleStrokePaint);
        }

        // The zoom pill shows only above 1.04x, with one decimal, for example "2.4x". It sits one
        // padding in from the top-left, with the text baseline at 72% of the pill's height.
        if (zoomScale > 1.04f) {
            String label = String.format("%.1fx", zoomScale);
            float pad = 8f * getResources().getDisplayMetrics().density;
            float tw = zoomPillTextPaint.measureText(label);
            float rw = tw + pad * 2;
            float rh = 22f * getResources().getDisplayMetrics().density;
            float rx = pad;
            float ry = pad;
            float rr = rh / 2f;
            canvas.drawRoundRect(rx, ry, rx + rw, ry + rh, rr, rr, zoomPillBgPaint);
            canvas.drawText(label, rx + pad, ry + rh * 0.72f, zoomPillTextPaint);
        }

        // Matches the save made before clipping, which removes the clip to the view's bounds.
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (bitmap == null) return;
        CropMath m = CropMath.INSTANCE;
        CropMath.FloatRect base = m.computeBaseRect(w, h, bitmap.getWidth(), bitmap.getHeight());
        Pair<Float, Float> c = m.clampPan(panX, panY, base.width(), base.height(), zoomScale, w, h);
        panX = c.getFirst();
        panY = c.getSecond();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false without a bitmap means this view does not receive the rest of the
        // gesture.
        if (bitmap == null) return false;

        ViewParent parent = getParent();
        // Stops scrolling parents from taking over a drag partway through.
        if (parent != null) parent.requestDisallowInterceptTouchEvent(true);

        // The scale detector sees every event. A double tap is consumed before the crop-editing
        // code runs.
        scaleDetector.onTouchEvent(event);
        if (gestureDetector.onTouchEvent(event)) return true;

        // While more than one finger is down, or a pinch is running, the crop is never edited. The
        // second finger's ACTION_POINTER_DOWN still goes on, to end the one-finger drag.
        if ((event.getPointerCount() > 1 && event.getActionMasked() != MotionEvent.ACTION_POINTER_DOWN)
                || scaleDetector.isInProgress()) return true;

        CropMath.FloatRect displayRect = currentDisplayFloatRect();
        if (displayRect.width() <= 0 || displayRect.height() <= 0) return true;
        CropMath m = CropMath.INSTANCE;

        float ex = event.getX();
        float ey = event.getY();
        float density = getResources().getDisplayMetrics().density;
        // The hit radius for a corner is 32dp, much larger than the 7.5dp dot that is drawn, which
        // makes corners easy to grab.
        float handleRadius = 32f * density;
        float minSize = 36f * density;
        // The minimum crop size is 36dp, converted to a fraction of the displayed image and held
        // between 0.02 and 0.5. Example: 72 px on a 720 px wide image gives 0.1. A crop made smaller
        // while zoomed in keeps its own size as the minimum, so the edge ranges below never empty.
        float minNormW = Math.min(RangesKt.coerceIn(minSize / displayRect.width(), 0.02f, 0.5f), normCrop.width());
        float minNormH = Math.min(RangesKt.coerceIn(minSize / displayRect.height(), 0.02f, 0.5f), normCrop.height());

        switch (event.getActionMasked()) {
            // Hit order: a corner within the hit radius, where the nearest corner wins and ties
            // favour TL, then TR, then BL; then the inside of the crop, which moves it; then any
            // other point on the image, which starts a new rectangle. A touch outside the image
            // does nothing.
            case MotionEvent.ACTION_DOWN: {
                CropMath.FloatRect cs = m.normToScreen(normCrop, displayRect);
                float dTL = (float) Math.hypot(ex - cs.getLeft(), ey - cs.getTop());
                float dTR = (float) Math.hypot(ex - cs.getRight(), ey - cs.getTop());
                float dBL = (float) Math.hypot(ex - cs.getLeft(), ey - cs.getBottom());
                float dBR = (float) Math.hypot(ex - cs.getRight(), ey - cs.getBottom());
                float mind = Math.min(Math.min(dTL, dTR), Math.min(dBL, dBR));
                if (mind < handleRadius) {
                    if (mind == dTL) dragMode = DragMode.TL;
                    else if (mind == dTR) dragMode = DragMode.TR;
                    else if (mind == dBL) dragMode = DragMode.BL;
                    else dragMode = DragMode.BR;
                } else if (cs.contains(ex, ey)) {
                    dragMode = DragMode.MOVE;
                } else if (displayRect.contains(ex, ey)) {
                    // The anchor is stored in normalized form so it stays fixed on the image while
                    // the new rectangle is drawn.
                    Pair<Float, Float> anchor = m.screenToNormPoint(ex, ey, displayRect);
                    anchorNormX = anchor.getFirst();
                    anchorNormY = anchor.getSecond();
                    diagonalMoved = false;
                    dragMode = DragMode.DRAW_DIAGONAL;
                } else {
                    dragMode = DragMode.NONE;
                }
                downX = ex;
                downY = ey;
                lastX = ex;
                lastY = ey;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_MOVE: {
                float dx = ex - lastX;
                float dy = ey - lastY;
                // Finger deltas are converted to fractions of the displayed image, so the same
                // finger movement changes the crop less when zoomed in. Example: 50px on a
                // 1000px-wide display rect gives 0.05.
                float ndx = dx / displayRect.width();
                float ndy = dy / displayRect.height();
                switch (dragMode) {
                    case TL:
                        // Each corner drag edits two edges. Each edge is clamped between the image
                        // border and the opposite edge minus the minimum size. Example: with right
                        // at 0.6 and minNormW at 0.1, left cannot pass 0.5.
                        normCrop.setLeft(RangesKt.coerceIn(normCrop.getLeft() + ndx, 0f, normCrop.getRight() - minNormW));
                        normCrop.setTop(RangesKt.coerceIn(normCrop.getTop() + ndy, 0f, normCrop.getBottom() - minNormH));
                        break;
                    case TR:
                        normCrop.setRight(RangesKt.coerceIn(normCrop.getRight() + ndx, normCrop.getLeft() + minNormW, 1f));
                        normCrop.setTop(RangesKt.coerceIn(normCrop.getTop() + ndy, 0f, normCrop.getBottom() - minNormH));
                        break;
                    case BL:
                        normCrop.setLeft(RangesKt.coerceIn(normCrop.getLeft() + ndx, 0f, normCrop.getRight() - minNormW));
                        normCrop.setBottom(RangesKt.coerceIn(normCrop.getBottom() + ndy, normCrop.getTop() + minNormH, 1f));
                        break;
                    case BR:
                        normCrop.setRight(RangesKt.coerceIn(normCrop.getRight() + ndx, normCrop.getLeft() + minNormW, 1f));
                        normCrop.setBottom(RangesKt.coerceIn(normCrop.getBottom() + ndy, normCrop.getTop() + minNormH, 1f));
                        break;
                    case MOVE:
                        normCrop = m.moveNormRect(normCrop, ndx, ndy);
                        break;
                    case DRAW_DIAGONAL: {
                        // Until the finger has moved 10dp, the break skips diagonalMoved and
                        // leaves the crop unchanged. The last point is still updated.
                        float totalMove = (float) Math.hypot(ex - downX, ey - downY);
                        if (!diagonalMoved && totalMove < 10f * density) break;
                        diagonalMoved = true;
                        Pair<Float, Float> hit = m.screenToNormPoint(ex, ey, displayRect);
                        normCrop = m.diagonalNormRect(anchorNormX, anchorNormY, hit.getFirst(), hit.getSecond(), minNormW, minNormH);
                        break;
                    }
                    // In MULTI_PAN a move leaves the crop unchanged but still advances the last
                    // point and redraws.
                    case MULTI_PAN:
                        break;
                    case NONE:
                    default:
                        // With no active mode, the move is not consumed and the last point stays
                        // as it was.
                        return false;
                }
                lastX = ex;
                lastY = ey;
                invalidate();
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting or cancelling ends the drag, and the redraw hides the grid.
                dragMode = DragMode.NONE;
                diagonalMoved = false;
                invalidate();
                return true;
            case MotionEvent.ACTION_POINTER_DOWN:
                // After a second finger touches down, the crop stays frozen until every finger is
                // lifted, even if one finger remains on the screen.
                dragMode = DragMode.MULTI_PAN;
                diagonalMoved = false;
                return true;
            // Any other action is consumed without changes.
            default:
                return true;
        }
    }
}
