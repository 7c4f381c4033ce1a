/*
 * Starts SettingsActivity as Android would and drives its six drawer sections by finding views
 * through their text and clicking them. It then checks what each action saved in PrefsManager,
 * LicenseManager or the user dictionary, and what the screen shows. Tests that need the network
 * first call serve, which starts a JDK HttpServer on a free local port and points the licence
 * server and proxy URLs at it. The counters and lastBody fields record what that server received.
 * Work posted to the main looper runs only when idle() is called, so every click is followed by
 * it, and waitFor polls for results that come back from background requests.
 */
package com.caldefen.keyboard

import android.content.DialogInterface
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.caldefen.keyboard.SettingsActivity.NavSection
import com.google.android.material.textfield.TextInputLayout
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** The settings screen as Android starts it, with its servers played by a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Null until serve runs, and stop(0) shuts it down after each test without a grace delay.
     */
    private var server: HttpServer? = null
    /**
     * Counts requests on every path; the licence test reads it to show that an empty code sends
     * nothing.
     */
    private val requests = AtomicInteger()
    /**
     * Counts only hits on the app config path; the update test waits for it to reach 3 to know the
     * second launch has synced.
     */
    private val configHits = AtomicInteger()
    /**
     * Raw body of the latest request, written by the handler before it calls answer, so an answer
     * can parse what was just sent.
     */
    private var lastBody = ""

    @After fun stop() { server?.stop(0) }

    /** Serves every path with [answer] (status, JSON body) on 127.0.0.1 and points the licence server and proxy at it. */
    private fun serve(answer: (path: String, apiKey: String?) -> Pair<Int, String>) {
        // Port 0 lets the system pick a free port, and a backlog of 0 takes the system default.
        val s = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        s.createContext("/") { ex ->
            requests.incrementAndGet()
            if (ex.requestURI.path.endsWith("/v1/app/config")) configHits.incrementAndGet()
            // The body is read before answer runs, so the answer lambda sees this request's body
            // in lastBody.
            lastBody = ex.requestBody.readBytes().toString(Charsets.UTF_8)
            val (code, body) = answer(ex.requestURI.path, ex.requestHeaders.getFirst("x-goog-api-key"))
            val bytes = body.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length passed is the byte count of the UTF-8 body, not its character count, so
            // non-ASCII text is framed correctly.
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        s.start()
        server = s
        // Every app path sits under this base URL, and the proxy is the same server under
        // /gemini-proxy, so one handler answers both.
        val base = "http://127.0.0.1:${s.address.port}/vkey-api"
        LicenseManager(app).apply {
            setLicenseServerUrl(base)
            updateProxyServerUrl("$base/gemini-proxy")
        }
    }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * setup() creates, starts, resumes and shows the activity; the following idle lets work posted
     * during startup run.
     */
    private fun launch(): SettingsActivity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get().also { idle() }

    /**
     * Lists a view and its descendants depth-first, each group before its children; the plans test
     * relies on this order when it takes the view after a button.
     */
    private fun all(v: View): List<View> = if (v is ViewGroup) listOf(v) + (0 until v.childCount).flatMap { all(v.getChildAt(it)) } else listOf(v)

    /**
     * Clicks the drawer row as a user would, instead of calling showSection, then returns that
     * section's root view.
     */
    private fun SettingsActivity.open(s: NavSection): View {
        navRows.getValue(s).performClick()
        idle()
        return sectionViews.getValue(s)
    }

    /**
     * Matches by prefix, so labels with text after the given words still match; it throws
     * NoSuchElementException when nothing matches.
     */
    private fun View.textView(text: String): TextView =
        all(this).filterIsInstance<TextView>().first { it.text.toString().startsWith(text) }

    /** Clicks the view that handles a click on the text (the text itself or the row around it). */
    private fun View.click(text: String) {
        var v: View = textView(text)
        // Walks up to the first clickable ancestor; if none is clickable, it stops at the topmost
        // View and clicks that.
        while (!v.isClickable && v.parent is View) v = v.parent as View
        v.performClick()
        idle()
    }

    private fun View.spinners() = all(this).filterIsInstance<Spinner>()

    /**
     * The selection listener runs through the looper, so idle() is needed before a preference can
     * be read back.
     */
    private fun Spinner.pick(i: Int) { setSelection(i); idle() }

    private fun waitFor(what: String, cond: () -> Boolean) {
        // Up to 150 rounds of idle and a 40 ms sleep, about 6 seconds, then one last idle and an
        // assert that names what was awaited.
        repeat(150) { idle(); if (cond()) return; Thread.sleep(40) }
        idle()
        assertTrue(what, cond())
    }

    // ─── Shell, language, AI & Provider ───

    @Test fun sixSectionsOpenFromTheDrawer() {
        val a = launch()
        for (s in NavSection.entries) {
            val view = a.open(s)
            assertEquals(s, a.currentSection)
            assertTrue(s.name, view.isShown)
            // Exactly one section view is shown at a time.
            assertEquals(1, a.sectionViews.values.count { it.isShown })
            assertTrue(view.textView(s.label(AppLanguage.PERSIAN)).isShown)
        }
    }

    @Test fun englishRebuildsTheScreenWithEnglishTitles() {
        // The controller is kept because a language change recreates the activity, and
        // controller.get() then returns the new instance, as assertNotSame confirms.
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        val first = controller.get()
        idle()
        // The first spinner in the AI section is the language picker, and its positions follow
        // AppLanguage.entries.
        first.sectionViews.getValue(NavSection.AI).spinners().first().pick(AppLanguage.entries.indexOf(AppLanguage.ENGLISH))
        val rebuilt = controller.get()
        assertNotSame(first, rebuilt)
        assertEquals(AppLanguage.ENGLISH, rebuilt.prefs.getAppLanguage())
        // A drawer row reads its two-digit number, three spaces, then the section title.
        assertEquals("01   AI & Provider", rebuilt.navRows.getValue(NavSection.AI).text.toString())
        assertEquals("06   Support & Privacy", rebuilt.navRows.getValue(NavSection.ABOUT).text.toString())
        assertTrue(rebuilt.sectionViews.getValue(NavSection.AI).textView("Test API Connection").isShown)
    }

    @Test fun freePlanLocksProviderAndBaseUrlOnGemini() {
        // OpenAI is saved before launch, yet the free plan shows and resolves Gemini, with both
        // controls disabled.
        PrefsManager(app).setApiProvider(ApiProvider.OPENAI)
        val a = launch()
        assertFalse(a.providerSpinner.isEnabled)
        assertFalse(a.baseUrlInput.isEnabled)
        assertEquals(ApiProvider.entries.indexOf(ApiProvider.GEMINI), a.providerSpinner.selectedItemPosition)
        assertEquals(ApiProvider.GEMINI, a.licenseManager.resolveEffectiveProvider(a.prefs.getApiProvider()))
        assertTrue(a.sectionViews.getValue(NavSection.AI).textView("ارائه‌دهنده: Gemini").isShown)
    }

    @Test fun apiKeyIsKeptAndConnectionTestShowsSuccessOrError() {
        val aiHits = AtomicInteger()
        serve { path, key ->
            if (path.endsWith(":generateContent")) aiHits.incrementAndGet()
            // A request without the x-goog-api-key header gets a 401; otherwise the reply echoes
            // the last user text of the request.
            if (key.isNullOrBlank()) 401 to """{"error":{"message":"API key missing"}}"""
            else {
                // The reply is the probe's last user text, as the stand-in server answers.
                val contents = org.json.JSONObject(lastBody).getJSONArray("contents")
                LocalAiServer.text(contents.getJSONObject(contents.length() - 1).getJSONArray("parts").getJSONObject(0).getString("text"))
            }
        }
        val a = launch()
        val ai = a.sectionViews.getValue(NavSection.AI)
        // The spaces around the key are stripped on save.
        a.apiKeyInput.setText("  AIza-test-key-1 ")
        ai.click(AppStrings.saveSettings(AppLanguage.PERSIAN))
        assertEquals("AIza-test-key-1", PrefsManager(app).getApiKey())

        ai.click(AppStrings.testApi(AppLanguage.PERSIAN))
        waitFor("success label") { a.testResultLabel.currentTextColor == SettingsActivity.SUCCESS }
        // The second line of the label is the reply, which is the echoed probe text.
        assertEquals("اتصال برقرار است\nReply with OK only.", a.testResultLabel.text.toString())

        // The AI hit count is noted so the empty-key test can prove that no new request went out.
        val sent = aiHits.get()
        a.apiKeyInput.setText("")
        ai.click(AppStrings.testApi(AppLanguage.PERSIAN))
        waitFor("error label") { a.testResultLabel.currentTextColor == SettingsActivity.ERROR }
        assertEquals("خطا در اتصال\nلطفاً ابتدا کلید API را وارد کنید.", a.testResultLabel.text.toString())
        assertEquals(sent, aiHits.get())
    }

    // ─── Voice & prompts, theme & typing, studio ───

    @Test fun voiceModeIsSavedAndCustomPromptShowsOnlyForCustom() {
        val a = launch()
        val voice = a.open(NavSection.VOICE)
        val modes = voice.spinners().first()
        // The first TextInputLayout in the voice section holds the custom prompt, and it shows
        // only while CUSTOM is picked.
        val prompt = all(voice).filterIsInstance<TextInputLayout>().first()
        modes.pick(AiVoiceMode.entries.indexOf(AiVoiceMode.CUSTOM))
        assertEquals(AiVoiceMode.CUSTOM, PrefsManager(app).getVoiceMode())
        assertTrue(prompt.isShown)
        modes.pick(AiVoiceMode.entries.indexOf(AiVoiceMode.FORMAL))
        assertEquals(AiVoiceMode.FORMAL, PrefsManager(app).getVoiceMode())
        assertFalse(prompt.isShown)
    }

    @Test fun studioSavesPickedColourAndPresetsAndSwitchesReadBack() {
        val a = launch()
        val look = a.open(NavSection.APPEARANCE)
        val studio = look.textView("استودیوی تم دلخواه")
        assertFalse(studio.isShown)
        look.spinners().first().pick(KeyboardTheme.entries.indexOf(KeyboardTheme.CUSTOM))
        assertTrue(studio.isShown)
        assertEquals(KeyboardTheme.CUSTOM, PrefsManager(app).getKeyboardTheme())

        // The text colour through the HSV dialog: hue 200°, full saturation and value.
        look.click("رنگ‌ها")
        look.click("متن")
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        val bars = all(dialog.window!!.decorView).filterIsInstance<SeekBar>()
        // The three bars are read as hue (0–360) and saturation and value in percent; here they
        // give hue 200 with saturation and value at 1.
        bars[0].progress = 200
        bars[1].progress = 100
        bars[2].progress = 100
        // Setting progress from code does not count as a user change, so the listener is called by
        // hand with fromUser true before the dialog is confirmed.
        shadowOf(bars[0]).onSeekBarChangeListener.onProgressChanged(bars[0], 200, true)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val picked = Color.HSVToColor(floatArrayOf(200f, 1f, 1f))
        assertEquals(picked, PrefsManager(app).getCustomTheme().textColor)
        // A newly built keyboard's "a" key uses the saved colour, so the theme is read from prefs
        // when the keyboard is built.
        assertEquals(picked, all(KeyboardDriver(EditText(app)).key("a")!!).filterIsInstance<TextView>().first().currentTextColor)

        val preset = CustomThemeConfig.PRESETS[1]
        // Clicking a preset by its Persian name saves its whole config as the custom theme.
        look.click(preset.nameFa)
        assertEquals(preset.config, PrefsManager(app).getCustomTheme())

        val gesture = all(look).filterIsInstance<CompoundButton>().first { it.text.startsWith("تایپ با کشیدن") }
        // The gesture switch starts checked, and one click saves false.
        assertTrue(gesture.isChecked)
        gesture.performClick()
        assertFalse(PrefsManager(app).getGestureTypingEnabled())
    }

    // ─── Setup & tools, dictionary, snippets ───

    @Test fun guideLauncherStartsTheGuide() {
        val a = launch()
        a.open(NavSection.SETUP).click("راهنمای کاربری")
        assertEquals(GuideActivity::class.java.name, shadowOf(a).nextStartedActivity.component!!.className)
    }

    @Test fun dictionaryWordRemovedInSettingsLeavesTheRunningKeyboard() {
        val store = UserDictionaryStore.shared(app)
        // Both words are recorded as learned through prediction, so the running keyboard can offer
        // them.
        for (w in listOf("کیبوردی", "zorblax")) store.recordTypedWord(w, fromPrediction = true)
        val kb = KeyboardDriver(EditText(app))
        kb.type("zorb")
        kb.waitFor { "zorblax" in kb.chips() }
        assertTrue(kb.chips().toString(), "zorblax" in kb.chips())

        val setup = launch().open(NavSection.SETUP)
        // The filter "ZOR" matches "zorblax" whatever its case and hides the Persian word.
        all(setup).filterIsInstance<EditText>().first().setText("ZOR")
        idle()
        val rows = all(setup).filterIsInstance<TextView>().map { it.text.toString() }
        assertTrue(rows.contains("zorblax"))
        assertFalse(rows.contains("کیبوردی"))
        all(setup).first { it.contentDescription == "حذف zorblax" }.performClick()
        idle()
        assertFalse(all(setup).filterIsInstance<TextView>().any { it.text.toString() == "zorblax" })

        // The running keyboard's dictionary already lacks the word without a restart, because
        // UserDictionaryStore.shared gives both sides one store.
        assertEquals(setOf("کیبوردی"), kb.service.userDict.getLearnedWords())
        // With "zorbl" typed, the removed word no longer comes up as a chip.
        kb.type("l")
        kb.settle()
        assertFalse(kb.chips().toString(), "zorblax" in kb.chips())
    }

    @Test fun snippetIsAddedThroughTheDialogAndEmptyTriggerSavesNothing() {
        val a = launch()
        val setup = a.open(NavSection.SETUP)
        // Opens the add dialog, fills the trigger and text fields in that order and confirms.
        fun add(trigger: String, text: String) {
            setup.click("افزودن متن آماده")
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val fields = all(dialog.window!!.decorView).filterIsInstance<EditText>()
            fields[0].setText(trigger)
            fields[1].setText(text)
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            idle()
        }
        add("addr", "No. 12, Example Street")
        assertEquals(listOf(TextSnippet("addr", "No. 12, Example Street")), PrefsManager(app).getTextSnippets())
        // A snippet row reads the trigger, two spaces, an arrow and two spaces, then the text,
        // matched here by prefix.
        assertTrue(setup.textView("addr  →  No. 12").isShown)
        val kb = KeyboardDriver(EditText(app))
        kb.type("addr")
        kb.waitFor { kb.chips().any { "No. 12, Example Street" in it } }
        assertTrue(kb.chips().toString(), kb.chips().any { "No. 12, Example Street" in it })
        // A trigger of only spaces is rejected, so the list still holds one snippet.
        add("  ", "ignored")
        assertEquals(1, PrefsManager(app).getTextSnippets().size)
    }

    // ─── Plans & billing, updates, announcements, survey ───

    @Test fun licenceAndStoreNeverChangeThePlanWithoutTheServer() {
        // Every request is refused with a 403 and a server message, so any activation that reaches
        // the server fails.
        serve { _, _ -> 403 to """{"valid":false,"message":"کد نامعتبر است"}""" }
        val a = launch()
        val plans = a.open(NavSection.PLANS)
        val code = all(plans).filterIsInstance<EditText>().first()
        // The result label is the view right after the activation button in all()'s depth-first
        // order.
        val result = plans.textView("فعال‌سازی").let { all(plans)[all(plans).indexOf(it) + 1] as TextView }

        plans.click("فعال‌سازی")
        waitFor("please-enter message") { result.text.toString() == "لطفاً کد لایسنس را وارد کنید." }
        // An empty code is answered on the device, with no request sent.
        assertEquals(0, requests.get())

        code.setText("VKEY-REFUSED-1")
        plans.click("فعال‌سازی")
        waitFor("server's refusal") { result.text.toString() == "کد نامعتبر است" }
        assertEquals(SettingsActivity.ERROR, result.currentTextColor)

        plans.click("خرید پلاس")
        assertEquals("در این نسخه برای فعال‌سازی از کد لایسنس استفاده کنید.", a.storeStatus.text.toString())
        plans.click("بازیابی خریدها")
        assertEquals("خریدی برای بازیابی پیدا نشد.", a.storeStatus.text.toString())
        // The store buttons answer on the device, and the plan stays FREE after both.
        assertEquals(PlanTier.FREE, LicenseManager(app).getActiveTier())
        assertEquals("FREE", plans.textView("FREE").text.toString())
    }

    @Test fun updateBannerAnnouncementAndSurvey() {
        serve { path, _ ->
            if (path.endsWith("/v1/app/config")) 200 to """{"min_supported_version_code":8,"update_message":"Please update VKey",
                "announcement":{"active":true,"id":"n1","title":"News","message":"Hello users","button_text":"Read","url":"https://example.org/n1"}}"""
            else 200 to "{}"
        }
        val cm = app.getSystemService(ConnectivityManager::class.java)!!
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        // The active network is given the internet capability before launch, so a connectivity
        // check sees a connection.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)

        val a = launch()
        a.open(NavSection.ABOUT).click("بررسی بروزرسانی")
        waitFor("update status") { a.updateCheckStatus.text.toString() == "Please update VKey" }
        val root = a.window.decorView
        assertTrue(root.textView("Please update VKey").isShown)
        assertTrue(root.textView("Hello users").isShown)
        // The close button of the announcement removes it from the screen.
        all(root).first { it.contentDescription == "بستن" }.performClick()
        idle()
        assertFalse(all(root).filterIsInstance<TextView>().any { it.text.toString() == "Hello users" })
        val again = launch()
        // Waiting for at least three config hits makes sure the second launch has synced before
        // the test checks that the dismissed notice stays hidden.
        waitFor("second start synced") { configHits.get() >= 3 }
        assertFalse(all(again.window.decorView).filterIsInstance<TextView>().any { it.text.toString() == "Hello users" })

        val plans = again.open(NavSection.PLANS)
        plans.click("بله")
        plans.click("ارسال نظر")
        // runCatching keeps polling while textView still throws because the vote label is not
        // there yet.
        waitFor("vote shown") { runCatching { plans.textView("نظر ثبت‌شده شما").text.endsWith("yes") }.getOrDefault(false) }
        assertEquals("yes", LicenseManager(app).getPlan3SurveyVote())
    }
}
