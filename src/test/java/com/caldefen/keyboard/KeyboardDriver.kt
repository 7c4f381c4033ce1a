package com.caldefen.keyboard

import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethod
import android.widget.EditText
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test helper: starts the keyboard service as Android does (created, input started on the
 * field's InputConnection, input view created and shown) and drives it through its key views.
 */
class KeyboardDriver(val field: EditText, persian: Boolean = false, style: KeyboardLayoutStyle = KeyboardLayoutStyle.GBOARD) {
    val service: VKeyKeyboardService
    val root: View

    init {
        PrefsManager(RuntimeEnvironment.getApplication()).apply {
            setKeyboardLayoutStyle(style)
            setKeyboardPersianActive(persian)
        }
        service = Robolectric.buildService(VKeyKeyboardService::class.java).create().get()
        val info = EditorInfo()
        val ic = field.onCreateInputConnection(info)
        (service.onCreateInputMethodInterface() as InputMethod).startInput(ic, info)
        root = service.onCreateInputView()
        service.onStartInputView(info, false)
        layout()
    }

    /** Measures and lays the input view out, so key views have their bounds. */
    fun layout(width: Int = 1080) {
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
        root.layout(0, 0, width, root.measuredHeight)
    }

    fun views(v: View = root): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /** Views of the key area (not of a hidden panel). */
    private fun shown(v: View): Boolean = generateSequence(v) { it.parent as? View }.all { it.visibility == View.VISIBLE }

    fun key(label: String): View? = views().firstOrNull { (it.tag as? KeySpec)?.label == label && shown(it) }

    fun keyOrNull(type: KeyType): View? = views().firstOrNull { (it.tag as? KeySpec)?.type == type && shown(it) }

    fun key(type: KeyType): View = requireNotNull(keyOrNull(type)) { "no key $type" }

    /** A touch on a key view: down at fromX, up at toX (a swipe when they differ). */
    fun touch(key: View, fromX: Float, toX: Float) {
        key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 10f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, toX, 10f, 0))
        key.dispatchTouchEvent(MotionEvent.obtain(0, 100, MotionEvent.ACTION_UP, toX, 10f, 0))
    }

    /** Switches Persian/English as a user of the layout does: the globe key, else a swipe across the space bar. */
    fun switchLanguage() {
        keyOrNull(KeyType.LANG)?.performClick() ?: key(KeyType.SPACE).let { touch(it, 20f, it.width - 20f) }
    }

    /** Taps the keys that spell text: shift for capitals, the language switch for the other language. */
    fun type(text: String) {
        for (ch in text) {
            if (ch == ' ') { key(KeyType.SPACE).performClick(); continue }
            val label = ch.toString()
            var k = key(label)
            if (k == null && ch.isUpperCase()) { key(KeyType.SHIFT).performClick(); k = key(label) }
            if (k == null) { switchLanguage(); k = key(label) }
            requireNotNull(k) { "no key $label" }.performClick()
        }
    }

    fun text(): String = field.text.toString()

    /** The chips on the suggestion bar. */
    fun chips(): List<String> = service.suggestionBar?.let { bar -> (0 until bar.childCount).mapNotNull { (bar.getChildAt(it) as? TextView)?.text?.toString() } }.orEmpty()

    /** Runs posted work and lets the prediction and gesture coroutines finish. */
    fun settle(rounds: Int = 40) = repeat(rounds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(25))
        Thread.sleep(10)
    }

    /** Settles until cond holds (the dictionaries load on first use), for at most about 20 s. */
    fun waitFor(cond: () -> Boolean) {
        for (i in 0 until 600) {
            settle(1)
            if (cond()) return
        }
    }
}
