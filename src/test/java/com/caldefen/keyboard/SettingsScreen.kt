package com.caldefen.keyboard

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.ScrollView
import android.widget.TextView
import java.io.File
import java.util.Locale
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment

/**
 * The "settings" screen of the start command (ScreenCapture -Dscreen=settings): the settings
 * activity started as Android starts it, one PNG per drawer section in target/screens/settings-*.png,
 * with the custom theme studio open and a few learned words and snippets to show. Its DrawerLayout
 * must be measured exactly, so each page is the window's height plus what the section's content adds.
 */
object SettingsScreen {
    @JvmStatic
    fun captureAll() {
        val app = RuntimeEnvironment.getApplication()
        PrefsManager(app).apply {
            setKeyboardTheme(KeyboardTheme.CUSTOM)
            addOrUpdateSnippet("addr", "No. 12, Example Street")
            addOrUpdateSnippet("sig", "Best regards")
        }
        for (w in listOf("VKey", "کیبورد", "سلام")) UserDictionaryStore.shared(app).recordTypedWord(w, true)
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().visible().get()
        val root = activity.window.decorView
        val scroll = generateSequence(listOf(root)) { level -> level.flatMap { v -> (v as? ViewGroup)?.let { g -> (0 until g.childCount).map { g.getChildAt(it) } }.orEmpty() }.ifEmpty { null } }
            .flatten().first { it is ScrollView } as ScrollView
        val width = root.width
        val windowHeight = root.height
        val scrollHeight = scroll.height
        for (s in SettingsActivity.NavSection.entries) {
            activity.showSection(s)
            val content = scroll.getChildAt(0)
            content.measure(View.MeasureSpec.makeMeasureSpec(scroll.width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED))
            val height = windowHeight + maxOf(0, content.measuredHeight - scrollHeight)
            root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY))
            root.layout(0, 0, width, height)
            val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            val out = File("target/screens/settings-" + s.name.lowercase(Locale.ROOT) + ".png")
            out.parentFile.mkdirs()
            out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("saved " + out.absolutePath)
            printTexts(activity.sectionViews.getValue(s))
        }
    }

    private fun printTexts(v: View) {
        if (v.visibility != View.VISIBLE) return
        if (v is TextView && v.text.isNotEmpty()) println(v.text)
        if (v is ViewGroup) for (i in 0 until v.childCount) printTexts(v.getChildAt(i))
    }
}
