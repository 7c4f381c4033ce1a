package com.caldefen.keyboard

import android.text.InputType
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Issue 7: typing through the key views of the running keyboard. */
@RunWith(RobolectricTestRunner::class)
class KeyboardTypingTest {
    private fun field(type: Int = InputType.TYPE_CLASS_TEXT, options: Int = 0) = EditText(RuntimeEnvironment.getApplication()).apply {
        inputType = type
        imeOptions = options
    }

    @Test
    fun typesEnglishAndPersianSwitchingWithTheGlobe() {
        val kb = KeyboardDriver(field())
        kb.type("salam ")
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
        kb.key(KeyType.SHIFT).performClick()
        kb.key("H")!!.performClick()
        kb.key("i")!!.performClick()
        kb.type(" ")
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
        f.setText("ab\uD83D\uDC4D\uD83C\uDFFD")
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
        kb.key(KeyType.ENTER).performClick()
        assertEquals(listOf(EditorInfo.IME_ACTION_SEARCH), actions)
        assertEquals("cat", kb.text())

        val chat = KeyboardDriver(field(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_SEND))
        chat.type("hi")
        chat.key(KeyType.ENTER).performClick()
        chat.type("yo")
        assertEquals("hi\nyo", chat.text())
    }
}
