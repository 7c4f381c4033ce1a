package com.caldefen.keyboard

import android.annotation.SuppressLint
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import kotlinx.coroutines.launch

/**
 * The key area: the rows, the key preview and the long-press popup, and on top of them the
 * gesture-typing layer. A finger that leaves its first letter key by more than half a key width
 * becomes a swipe; its path is drawn as a trail and decoded by commitGestureSwipe on release.
 */
@SuppressLint("ViewConstructor")
internal class KeyAreaLayout(private val service: VKeyKeyboardService) : FrameLayout(service) {
    private val path = ArrayList<PointF>()
    private var downX = 0f
    private var downY = 0f
    private var downKey: View? = null
    private var gestureActive = false
    private val trailPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = service.dp(4).toFloat()
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
        color = service.theme.accentColor
        alpha = 170
    }

    init {
        setWillNotDraw(false)
    }

    override fun onInterceptTouchEvent(ev: MotionEvent): Boolean {
        when (ev.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gestureActive = false
                path.clear()
                downX = ev.x
                downY = ev.y
                downKey = service.letterKeyAt(ev.x, ev.y)
            }
            MotionEvent.ACTION_MOVE -> {
                val key = downKey
                if (!gestureActive && key != null && service.gestureTypingAllowed() &&
                    Math.hypot((ev.x - downX).toDouble(), (ev.y - downY).toDouble()) > key.width / 2.0
                ) {
                    gestureActive = true
                    service.hideKeyPreview()
                    path.add(PointF(downX, downY))
                    path.add(PointF(ev.x, ev.y))
                    return true
                }
            }
        }
        return false
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(ev: MotionEvent): Boolean {
        if (!gestureActive) return false
        when (ev.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                for (i in 0 until ev.historySize) path.add(PointF(ev.getHistoricalX(i), ev.getHistoricalY(i)))
                path.add(PointF(ev.x, ev.y))
                invalidate()
            }
            MotionEvent.ACTION_UP -> {
                path.add(PointF(ev.x, ev.y))
                service.onGestureFinished(path.toList())
                path.clear()
                gestureActive = false
                invalidate()
            }
            MotionEvent.ACTION_CANCEL -> {
                path.clear()
                gestureActive = false
                invalidate()
            }
        }
        return true
    }

    override fun dispatchDraw(canvas: Canvas) {
        super.dispatchDraw(canvas)
        if (path.size < 2) return
        val trail = Path()
        trail.moveTo(path[0].x, path[0].y)
        for (i in 1 until path.size) trail.lineTo(path[i].x, path[i].y)
        canvas.drawPath(trail, trailPaint)
    }
}

/** Gestures only on letter pages, with the setting on, and not over a popup or a space drag. */
internal fun VKeyKeyboardService.gestureTypingAllowed(): Boolean =
    prefs.getGestureTypingEnabled() && isLetterPage() && !isEmojiSearching && altPopup == null && !spaceDragActive

/** Each letter key view with its bounds in the key area's coordinates. */
internal fun VKeyKeyboardService.keyHitBoxes(): List<Pair<View, RectF>> {
    val area = keyArea ?: return emptyList()
    val rows = keyRowsView ?: return emptyList()
    val out = ArrayList<Pair<View, RectF>>()
    for (r in 0 until rows.childCount) {
        val row = rows.getChildAt(r) as? ViewGroup ?: continue
        for (k in 0 until row.childCount) {
            val cell = row.getChildAt(k)
            val spec = cell.tag as? KeySpec ?: continue
            if (spec.type != KeyType.CHAR || spec.output.length != 1 || !spec.output[0].isLetter()) continue
            val rect = Rect()
            cell.getDrawingRect(rect)
            area.offsetDescendantRectToMyCoords(cell, rect)
            out.add(cell to RectF(rect))
        }
    }
    return out
}

/** The letter key view under a point of the key area, if any. */
internal fun VKeyKeyboardService.letterKeyAt(x: Float, y: Float): View? =
    keyHitBoxes().firstOrNull { it.second.contains(x, y) }?.first

/** A finished swipe: decoded and committed off the touch path, for this input session only. */
internal fun VKeyKeyboardService.onGestureFinished(points: List<PointF>) {
    if (points.size < 3) return
    val boxes = keyHitBoxes().map { KeyHitBox((it.first.tag as KeySpec).output, it.second) }
    val session = inputSessionId
    val persian = isPersianActive
    val learned = userDict.getLearnedWords()
    serviceScope.launch { commitGestureSwipe(session, points, boxes, persian, learned) }
}
