/*
 * Each test types through the key views of a live keyboard and checks the field text. When a
 * capital is not on the current layout, the driver's type helper presses shift. When a letter is
 * missing from the current language, it switches language, and several tests rely on that
 * fallback. Edit actions are reached either through toolbar views found by content description or
 * by calling the service directly.
 */
package com.caldefen.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode

/** Typing through the key views of the running keyboard. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    /**
     * imeOptions sets the action that enter reports, such as search or send.
     */
    private fun field(type: Int = InputType.TYPE_CLASS_TEXT, options: Int = 0) = EditText(RuntimeEnvironment.getApplication()).apply {
        inputType = type
        imeOptions = options
    }

    @Test
    fun typesEnglishAndPersianSwitchingWithTheGlobe() {
        val kb = KeyboardDriver(field())
        kb.type("salam ")
        // After the globe tap, isPersianActive is true and the Persian letters are on visible
        // keys.
        kb.key(KeyType.LANG).performClick()
        assertEquals(true, kb.service.isPersianActive)
        kb.type("سلام")
        assertEquals("salam سلام", kb.text())
        kb.key(KeyType.LANG).performClick()
        kb.type(" ok")
        assertEquals("salam سلام ok", kb.text())
    }

    @Test
    fun shiftGivesOneCapitalAndDoubleShiftLocks() {
        val kb = KeyboardDriver(field())
        // One shift tap capitalizes only the next letter: "H", then a lowercase "i".
        kb.key(KeyType.SHIFT).performClick()
        kb.key("H")!!.performClick()
        kb.key("i")!!.performClick()
        kb.type(" ")
        // Two taps lock caps, so "O" and "K" both come out capital. The next tap unlocks, giving a
        // lowercase "a".
        kb.key(KeyType.SHIFT).performClick()
        kb.key(KeyType.SHIFT).performClick()
        kb.type("OK")
        kb.key(KeyType.SHIFT).performClick()
        kb.type("a")
        assertEquals("Hi OKa", kb.text())
    }

    @Test
    fun backspaceRemovesOneCharacterAndOneEmojiAsAUnit() {
        val f = field()
        // Two letters followed by two surrogate pairs, four UTF-16 units. One backspace removes
        // all four units together.
        f.setText("ab\uD83D\uDC4D\uD83C\uDFFD")
        // The cursor is put at the end before the driver starts, so backspace deletes from the
        // end.
        f.setSelection(f.text.length)
        val kb = KeyboardDriver(f)
        kb.key(KeyType.BACKSPACE).performClick()
        assertEquals("ab", kb.text())
        kb.key(KeyType.BACKSPACE).performClick()
        assertEquals("a", kb.text())
    }

    @Test
    fun enterRunsTheSearchActionOrInsertsANewlineInAChat() {
        val search = field(options = EditorInfo.IME_ACTION_SEARCH)
        val actions = mutableListOf<Int>()
        search.setOnEditorActionListener { _, id, _ -> actions += id; true }
        val kb = KeyboardDriver(search)
        kb.type("cat")
        // With IME_ACTION_SEARCH, enter reports the action once and leaves the text as "cat".
        kb.key(KeyType.ENTER).performClick()
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
        assertEquals("cat", kb.text())

        // A multi-line field takes a newline on enter even though its action is send.
        val chat = KeyboardDriver(field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEND))
        chat.type("hi")
        chat.key(KeyType.ENTER).performClick()
        chat.type("yo")
        assertEquals("hi\nyo", chat.text())
    }

    private fun KeyboardDriver.toolbarButton(icon: String) = views().first { it.contentDescription == icon }

    @Test
    fun aSwipeAcrossTheSwiftKeySpaceBarSwitchesTheLanguageAndATapTypesASpace() {
        val kb = KeyboardDriver(field(), style = KeyboardLayoutStyle.SWIFTKEY)
        kb.type("hi")
        val space = kb.key(KeyType.SPACE)
        // Under SWIFTKEY, a swipe from 20 px inside one edge to 20 px inside the other switches to
        // Persian and types nothing.
        kb.touch(space, 20f, space.width - 20f)
        assertEquals(true, kb.service.isPersianActive)
        assertEquals("hi", kb.text())
        kb.type(" سلام")
        assertEquals("hi سلام", kb.text())
    }

    @Test
    fun typingIsUndoneByTheWordAndDropsTheRedoSteps() {
        val kb = KeyboardDriver(field())
        kb.type("abc def")
        // Undo works by the word: from "abc def" it removes "def" and keeps "abc ".
        kb.toolbarButton("ic_ui_undo").performClick()
        assertEquals("abc ", kb.text())

        kb.field.setText("Hello world")
        kb.service.editSelectAll()
        // Undo then restores "Hello world". Typing after that drops the redo steps, so redo leaves
        // "Hello world again" unchanged.
        kb.service.editCut()
        assertEquals("", kb.text())
        kb.toolbarButton("ic_ui_undo").performClick()
        kb.field.setSelection(kb.field.length())
        kb.type(" again")
        kb.toolbarButton("ic_ui_redo").performClick()
        assertEquals("Hello world again", kb.text())
    }

    @Test
    fun theEditBarFollowsTheInterfaceLanguageOnTheNextShow() {
        val kb = KeyboardDriver(field())
        kb.service.prefs.setAppLanguage(AppLanguage.ENGLISH)
        // Finishing and restarting the input view rebuilds the edit bar in the language set just
        // before.
        kb.service.onFinishInputView(false)
        kb.service.onStartInputView(kb.service.currentInputEditorInfo, false)
        assertEquals(AppStrings.selectAll(AppLanguage.ENGLISH), (kb.service.editBar!!.getChildAt(0) as TextView).text.toString())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun theStatusLabelShowsThePlanAt360dp() {
        val kb = KeyboardDriver(field())
        // At 360 dp, "FREE" must fit inside the label width minus its padding. NATIVE graphics
        // mode gives real text measurement.
        kb.layout(kb.service.dp(360))
        val label = kb.service.statusLabel!!
        assertEquals("FREE", label.text.toString())
        assertTrue(label.paint.measureText("FREE") <= label.width - label.totalPaddingLeft - label.totalPaddingRight)
    }
}
