/*
 * Covers the suggestion bar and the gesture and editing paths of a live keyboard, with each test
 * on a fresh KeyboardDriver. Prediction work runs on coroutines and posted tasks, so chip
 * assertions first wait through waitFor or settle. Touches are synthetic MotionEvents sent
 * straight to a key view or to the key area, with coordinates taken from the laid-out key bounds.
 */
package com.caldefen.keyboard

import android.graphics.Rect
import android.os.SystemClock
import android.text.InputType
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The suggestion bar, learning, gestures, long-press, cursor drag and undo. */
@RunWith(RobolectricTestRunner::class)
class KeyboardSuggestionsTest {
    private fun field(type: Int = InputType.TYPE_CLASS_TEXT) = EditText(RuntimeEnvironment.getApplication()).apply { inputType = type }

    /**
     * Returns the bar child whose text equals text. first throws when no chip has it.
     */
    private fun chip(kb: KeyboardDriver, text: String): View {
        val bar = kb.service.suggestionBar!!
        return (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? TextView)?.text?.toString() == text }
    }

    /** Waits until the bar offers [word] (the dictionaries load on first use), then asserts it. */
    private fun KeyboardDriver.offers(word: String) {
        // waitFor gives up without failing after its rounds, so the assert that follows does the
        // failing and prints the chips in its message.
        waitFor { word in chips() }
        assertTrue(chips().toString(), word in chips())
    }

    @Test
    fun completionChipReplacesThePrefixAndNextWordIsPredicted() {
        val kb = KeyboardDriver(field())
        // With the shipped English list "hel" offers two corrections and "help" first; "hell" completes.
        kb.type("hell")
        // After the chip, the field reads "hello " with a trailing space, which sets up the
        // next-word prediction for "good ".
        kb.offers("hello")
        chip(kb, "hello").performClick()
        assertEquals("hello ", kb.text())
        kb.type("good ")
        kb.offers("morning")
    }

    @Test
    fun aWordTypedTwiceIsOfferedButNothingIsLearnedInAPasswordField() {
        val kb = KeyboardDriver(field())
        // The unknown word, typed twice, becomes a completion for the prefix "zor".
        kb.type("zorblax zorblax zor")
        kb.offers("zorblax")

        val secret = KeyboardDriver(field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD))
        // A password variation puts the service into privacy mode. The same typing then gives no
        // chips, and the word is missing from the learned stats.
        assertTrue(secret.service.isPrivacyMode)
        secret.type("qwfpgj qwfpgj qwf")
        secret.settle()
        assertEquals(emptyList<String>(), secret.chips())
        assertTrue(secret.service.userDict.getLearnedWordStats().none { it.first == "qwfpgj" })
    }

    @Test
    fun swipeOverHelloCommitsItAndOffersTheOthers() {
        val kb = KeyboardDriver(field())
        val area = kb.service.keyArea!!
        // Maps a key's drawing rect into key-area coordinates, because the area receives the
        // touches.
        fun center(label: String): Pair<Float, Float> {
            val r = Rect()
            val v = kb.key(label)!!
            v.getDrawingRect(r)
            area.offsetDescendantRectToMyCoords(v, r)
            return r.exactCenterX() to r.exactCenterY()
        }
        // One point per letter. The two l's give the same point twice, so that segment's six moves
        // all land on one spot.
        val points = "hello".map { center(it.toString()) }
        val t = SystemClock.uptimeMillis()
        // Every event shares downTime and eventTime t; only the action and position change.
        fun send(action: Int, p: Pair<Float, Float>) = area.dispatchTouchEvent(MotionEvent.obtain(t, t, action, p.first, p.second, 0))
        send(MotionEvent.ACTION_DOWN, points[0])
        for (i in 1 until points.size) {
            val (ax, ay) = points[i - 1]
            val (bx, by) = points[i]
            // Six evenly spaced moves per segment. For example, going from x 100 to 160, s = 3
            // lands at 130.
            for (s in 1..6) send(MotionEvent.ACTION_MOVE, ax + (bx - ax) * s / 6 to ay + (by - ay) * s / 6)
        }
        send(MotionEvent.ACTION_UP, points.last())
        // Waits for both the commit and more than one chip. The swiped word leads, and the other
        // chips are alternatives.
        kb.waitFor { kb.text().isNotEmpty() && kb.chips().size > 1 }
        assertEquals("hello ", kb.text())
        assertEquals("hello", kb.chips().first())
        assertTrue(kb.chips().toString(), kb.chips().size > 1)
    }

    @Test
    fun longPressOnEOffersEAcute() {
        val kb = KeyboardDriver(field())
        kb.type("caf")
        // The long press shows alternates tagged AltKey. Clicking é appends it after "caf".
        kb.key("e")!!.performLongClick()
        val alt = kb.views().first { (it.tag as? AltKey)?.label == "é" }
        alt.performClick()
        assertEquals("café", kb.text())
    }

    @Test
    fun spaceDragMovesTheCursorAndUndoBringsBackACutText() {
        val f = field()
        val kb = KeyboardDriver(f)
        kb.type("abcdef")
        val space = kb.key(KeyType.SPACE)
        val t = SystemClock.uptimeMillis()
        val x = space.width / 2f
        // step is 10 dp in pixels. Moving left by three steps plus one pixel moves the cursor from
        // 6 to 3 without changing the text.
        val step = kb.service.dp(10)
        space.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
        kb.settle()
        space.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x - 3 * step - 1, 5f, 0))
        space.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x - 3 * step - 1, 5f, 0))
        assertEquals(3, f.selectionStart)
        assertEquals("abcdef", kb.text())

        val buttons = kb.views().filterIsInstance<TextView>()
        // The edit bar buttons are found by their labels in the app language. Select all then cut
        // empties the field, and undo restores all six letters.
        buttons.first { it.text == AppStrings.selectAll(kb.service.prefs.getAppLanguage()) }.performClick()
        buttons.first { it.text == AppStrings.cut(kb.service.prefs.getAppLanguage()) }.performClick()
        assertEquals("", kb.text())
        kb.views().first { it.contentDescription == "ic_ui_undo" }.performClick()
        assertEquals("abcdef", kb.text())
    }
}
