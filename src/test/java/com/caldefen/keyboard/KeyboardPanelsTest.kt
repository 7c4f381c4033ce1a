/*
 * Drives the emoji and clipboard panels of a live keyboard through KeyboardDriver, clicking views
 * found by content description, tag or text. The emoji tests open the panel, read the grid's
 * laid-out cells, and check what a tap inserts into the field and adds to the recent list kept in
 * prefs. The clipboard tests set text on the system clipboard, let posted work run, and read the
 * rows the panel renders. Each test builds its own driver, and the driver's constructor also
 * writes layout and language prefs.
 */
package com.caldefen.keyboard

import android.content.ClipData
import android.content.ClipboardManager
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The emoji and clipboard panels of the running keyboard, driven through their views. */
@RunWith(RobolectricTestRunner::class)
class KeyboardPanelsTest {
    /**
     * Gives a fresh EditText per call. Its inputType decides what kind of field the keyboard
     * starts on, for example a password variation.
     */
    private fun keyboard(type: Int = InputType.TYPE_CLASS_TEXT) =
        KeyboardDriver(EditText(RuntimeEnvironment.getApplication()).apply { inputType = type })

    /**
     * first throws NoSuchElementException when no view carries the description, so a missing
     * button fails the test at this point.
     */
    private fun KeyboardDriver.described(d: String): View = views().first { it.contentDescription == d }

    private fun KeyboardDriver.texts(v: View?): List<TextView> = if (v == null) emptyList() else views(v).filterIsInstance<TextView>()

    /** The emoji shown in the grid's laid-out cells. */
    private fun KeyboardDriver.gridCells(): List<ViewGroup> {
        // A GridView adds its cell views during layout, so each read runs layout first to pick up
        // a changed adapter.
        layout()
        // single() fails when the tree holds no grid or more than one.
        val grid = views().filterIsInstance<GridView>().single()
        return (0 until grid.childCount).map { grid.getChildAt(it) as ViewGroup }
    }

    /**
     * The emoji is the text of a cell's first child. A cell laid out any other way makes this cast
     * throw.
     */
    private fun ViewGroup.emoji() = (getChildAt(0) as TextView).text.toString()

    private fun KeyboardDriver.copy(text: String) {
        // Uses an empty clip label and only the plain text. settle then runs the posted
        // main-looper work, so the panel list reflects the new clip before it is read.
        service.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("", text))
        settle()
    }

    /**
     * Collects every TextView text under the clipboard list, so any text on a row's other views
     * appears too. A null list gives an empty result.
     */
    private fun KeyboardDriver.clipTexts() = texts(service.panels.clipboardList).map { it.text.toString() }

    @Test
    fun emojiPanelOpensOnTheFirstCategoryAndAGridTapInsertsIt() {
        val kb = keyboard()
        // Opening the panel sets the key area to GONE, and closing it through the keyboard icon
        // sets it back to VISIBLE.
        kb.described("ic_ui_emoji").performClick()
        assertTrue(kb.service.isEmojiOpen)
        assertEquals(View.GONE, kb.service.keyArea!!.visibility)
        assertEquals(EmojiData.categories.first().items.first().emoji, kb.gridCells().first().emoji())
        // Taps the second cell's emoji view. The field then holds that emoji, and it heads the
        // recent list.
        kb.gridCells()[1].getChildAt(0).performClick()
        val second = EmojiData.categories.first().items[1].emoji
        assertEquals(second, kb.text())
        assertEquals(second, kb.service.prefs.getRecentEmojis().first())

        // The clock tab shows recents. After one insertion, it holds only that emoji.
        kb.described("ic_ui_clock").performClick()
        assertEquals(listOf(second), kb.gridCells().map { it.emoji() })
        kb.described("ic_ui_keyboard").performClick()
        assertFalse(kb.service.isEmojiOpen)
        assertEquals(View.VISIBLE, kb.service.keyArea!!.visibility)
    }

    @Test
    fun searchTypedWithTheKeysListsPersianAndEnglishMatches() {
        val kb = keyboard()
        kb.described("ic_ui_emoji").performClick()
        // In search mode, key taps build the query instead of the field, so typing "fire" leaves
        // the field empty.
        kb.described("emoji_search").performClick()
        assertTrue(kb.service.isEmojiSearching)
        kb.type("fire")
        kb.settle()
        assertEquals("", kb.text())
        val fire = kb.texts(kb.service.panels.searchResults).first { it.text == "🔥" }
        fire.performClick()
        assertEquals("🔥", kb.text())
        assertEquals("🔥", kb.service.prefs.getRecentEmojis().first())

        // Backspace edits the query, not the field.
        repeat(4) { kb.key(KeyType.BACKSPACE).performClick() }
        // Four backspaces remove the four letters of "fire", leaving an empty query before the
        // Persian word.
        assertEquals("", kb.service.panels.searchQuery.toString())
        // The type helper switches language when no visible key has a letter, so the Persian query
        // is reached through the language switch.
        kb.type("قلب")
        kb.settle()
        val hits = kb.texts(kb.service.panels.searchResults).map { it.text.toString() }
        assertTrue(hits.toString(), "❤️" in hits)
        kb.texts(kb.service.panels.searchResults).first { it.text == "❤️" }.performClick()
        assertEquals("🔥❤️", kb.text())
        // Recents are newest first: the heart, inserted last, comes before the fire.
        assertEquals(listOf("❤️", "🔥"), kb.service.prefs.getRecentEmojis().take(2))
    }

    @Test
    fun skinToneChosenForOneEmojiIsInsertedAndWinsOverTheDefaultTone() {
        val kb = keyboard()
        kb.described("ic_ui_emoji").performClick()
        // The category tab is found by its tag rather than by its text.
        kb.views().first { it.tag == "people" }.performClick()
        // A long press on an emoji cell shows the skin tone bar instead of inserting anything.
        kb.gridCells().first { it.emoji() == "👍" }.performLongClick()
        val bar = kb.service.skinToneBar!!
        assertEquals(View.VISIBLE, bar.visibility)
        kb.texts(bar).first { it.text == "👍🏽" }.performClick()
        assertEquals("👍🏽", kb.text())
        assertEquals("👍🏽", kb.service.prefs.getRecentEmojis().first())
        // Choosing a tone inserts it and hides the bar again.
        assertEquals(View.GONE, bar.visibility)

        // The palette's default tone applies to the others; 👍 keeps its own.
        kb.described("ic_ui_palette").performClick()
        // Picks the palette's default tone, matched by the content description of the tone at
        // index 5.
        kb.texts(kb.service.skinToneBar).first { it.contentDescription == EmojiData.SKIN_TONES[5].second }.performClick()
        val shown = kb.gridCells().map { it.emoji() }
        assertTrue("👍🏽" in shown)
        assertTrue("👋🏿" in shown)
    }

    @Test
    fun copiedTextsAreListedInsertedAndAPinnedOneOutlivesTheLimit() {
        val kb = keyboard()
        // Caps the history at three items before anything is copied.
        kb.service.prefs.setClipboardMaxItems(3)
        kb.described("ic_ui_clipboard").performClick()
        assertTrue(kb.service.isClipboardOpen)
        // An empty history shows one placeholder text, in the app language, instead of rows.
        assertEquals(listOf(AppStrings.clipboardEmpty(kb.service.prefs.getAppLanguage())), kb.clipTexts())

        kb.copy("first copy")
        assertEquals(listOf("first copy"), kb.clipTexts())
        kb.texts(kb.service.panels.clipboardList).first { it.text == "first copy" }.performClick()
        assertEquals("first copy", kb.text())

        // Pins the only item, "first copy".
        kb.described("pin").performClick()
        for (t in listOf("a", "b", "c", "d")) kb.copy(t)
        // The pinned item stays beyond the limit of three. Of "a" to "d", the oldest, "a", is
        // dropped, and the rest follow newest first.
        assertEquals(listOf("first copy", "d", "c", "b"), kb.clipTexts())
        // Each row has one delete view in list order, so index 1 deletes the "d" row.
        kb.views(kb.service.panels.clipboardList!!).filter { it.contentDescription == "delete" }[1].performClick()
        assertEquals(listOf("first copy", "c", "b"), kb.clipTexts())

        // The manage link starts ClipboardActivity, read back from the shadow service's next
        // started intent.
        kb.texts(kb.root).first { it.text == AppStrings.clipboardManage(kb.service.prefs.getAppLanguage()) }.performClick()
        assertEquals(ClipboardActivity::class.java.name, shadowOf(kb.service).nextStartedActivity.component!!.className)
    }

    @Test
    fun nothingIsCapturedFromAPasswordField() {
        val kb = keyboard(InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD)
        kb.copy("secret")
        // With a password field in focus, a copy adds nothing to the clipboard store.
        assertEquals(emptyList<ClipboardItem>(), kb.service.clipboardStore.getAll())
    }
}
