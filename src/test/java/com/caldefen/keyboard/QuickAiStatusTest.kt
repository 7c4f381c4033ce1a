/*
 * Runs the voice keyboard service under Robolectric over an EditText. It checks four behaviours:
 * the quick AI transforms of a selection, the hand-off of a pending OCR text, the settings
 * launcher and the keyboard notice. Each test builds the keyboard with voiceKeyboard and then
 * reads the service's own views (suggestion bar, status label, toolbar row) or the Robolectric
 * shadows of toasts and started activities. The nullable server field lets tearDown stop a
 * LocalAiServer only in the test that started one.
 */
package com.caldefen.keyboard

import android.content.Intent
import android.widget.EditText
import android.widget.TextView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** AI on the selection, the OCR hand-off, the launchers and the keyboard notice. */
@RunWith(RobolectricTestRunner::class)
class QuickAiStatusTest {
    private val app = RuntimeEnvironment.getApplication()
    private var server: LocalAiServer? = null

    @After fun tearDown() { server?.stop() }

    /**
     * Reads the first part's text of the first entry in "contents", which is the user text a
     * transform request carried; it throws a JSONException if the body has another shape.
     */
    private fun userText(req: JSONObject) = req.getJSONArray("contents").getJSONObject(0).getJSONArray("parts").getJSONObject(0).getString("text")

    @Test
    fun behindTheGateFormalReplacesTheSelectionUndoableAndANextModeUsesTheOriginal() {
        // The reply depends on how many requests the server has recorded: at a count of 1 it
        // answers "Formal text.", at any other count "• salam".
        server = LocalAiServer { LocalAiServer.text(if (server!!.requests.size == 1) "Formal text." else "• salam") }
        // selectAll makes the whole text the selection, which is what offers the quick AI chips
        // and what a transform replaces.
        val field = EditText(app).apply { setText("salam dadash"); selectAll() }
        val service = voiceKeyboard(field)
        // invalidateCache forces a fresh prediction pass, and settleUntil then waits until the bar
        // has at least one child before its chips are read.
        service.updateWordPredictions(invalidateCache = true)
        settleUntil { service.suggestionBar!!.childCount > 0 }
        val bar = service.suggestionBar!!
        val chips = (0 until bar.childCount).mapNotNull { (bar.getChildAt(it) as? TextView)?.text?.toString() }
        assertTrue(chips.toString(), AppStrings.quickFormal(AppLanguage.PERSIAN) in chips)
        // A tap on the chip is refused on the free plan and says why; nothing is sent.
        (0 until bar.childCount).map { bar.getChildAt(it) }.first { (it as? TextView)?.text == AppStrings.quickFormal(AppLanguage.PERSIAN) }.performClick()
        assertTrue(service.statusLabel!!.text.contains(PlanTier.PLUS_PROXY.titleFa))
        assertTrue(server!!.requests.isEmpty())

        // Calling transformSelection directly goes past the chip's plan gate, so this request does
        // reach the local server.
        service.transformSelection(AiVoiceMode.FORMAL, "salam dadash")
        settleUntil { field.text.toString() == "Formal text." }
        assertEquals("Formal text.", field.text.toString())
        val req = server!!.requests[0].second
        assertEquals(service.prefs.resolveTextTransformPrompt(AiVoiceMode.FORMAL), LocalAiServer.systemText(req))
        assertEquals("salam dadash", userText(req))
        // The trial count the server reports is shown on the status label.
        assertTrue(service.statusLabel!!.text.toString(), service.statusLabel!!.text.endsWith("7"))

        // The result stays selected, so the next mode works on the original text.
        service.transformSelection(AiVoiceMode.BULLETS, "Formal text.")
        settleUntil { field.text.toString() == "• salam" }
        // The second call passes "Formal text.", but the request carried "salam dadash", so the
        // service worked on the original selection.
        assertEquals("salam dadash", userText(server!!.requests[1].second))

        // One undo per transform, so two undos take the field back to the starting text.
        service.undo()
        service.undo()
        assertEquals("salam dadash", field.text.toString())
    }

    @Test
    fun aPendingOcrTextIsInsertedOnce() {
        // Stored before the keyboard starts, so the first start of the input view inserts it.
        PrefsManager(app).setPendingOcrText("EXIT خروج")
        val field = EditText(app)
        val service = voiceKeyboard(field)
        assertEquals("EXIT خروج", field.text.toString())
        // Closing and reopening the input view leaves the text unchanged and the pending value
        // cleared, so it is inserted only once.
        service.onFinishInputView(false)
        service.onStartInputView(service.currentInputEditorInfo, false)
        assertEquals("EXIT خروج", field.text.toString())
        assertNull(service.prefs.getPendingOcrText())
    }

    @Test
    fun theSettingsButtonStartsTheSettingsScreen() {
        val service = voiceKeyboard(EditText(app))
        val row = service.toolbarRow!!
        (0 until row.childCount).map { row.getChildAt(it) }.first { it.contentDescription == "ic_ui_settings" }.performClick()
        val started = shadowOf(app).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, started.component!!.className)
        // The start comes from the keyboard service, not an activity, so Android requires
        // FLAG_ACTIVITY_NEW_TASK.
        assertTrue(started.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    }

    @Test
    fun aPendingNoticeIsShownOnce() {
        // The toast text joins the title and the message with ": ".
        RemoteConfigManager(app).applyAnnouncementJson(JSONObject("""{"active":true,"id":"n1","title":"خبر","message":"سلام"}"""))
        val service = voiceKeyboard(EditText(app))
        assertEquals("خبر: سلام", ShadowToast.getTextOfLatestToast())
        service.onFinishInputView(false)
        service.onStartInputView(service.currentInputEditorInfo, false)
        // The toast count is still 1 after the restart, so the same notice id is not shown twice.
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
