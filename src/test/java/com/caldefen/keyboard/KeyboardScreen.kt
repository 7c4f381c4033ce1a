package com.caldefen.keyboard

import android.app.Activity
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import org.robolectric.Robolectric

/**
 * The "keyboard" screen of the start command (ScreenCapture -Dscreen=keyboard -Dtext=…): the
 * keyboard service started on a text field as Android starts it, the key views tapped to spell
 * the text, then the field above the keyboard in one window; -Dstyle=samsung|swiftkey picks the layout.
 */
object KeyboardScreen {
    @JvmStatic
    fun open(text: String): View {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().visible().get()
        val field = EditText(activity).apply {
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_MULTI_LINE
            textSize = 18f
        }
        val kb = KeyboardDriver(field, style = KeyboardLayoutStyle.fromKey(System.getProperty("style", "gboard")))
        kb.type(text)
        kb.settle(100)
        kb.waitFor { kb.chips().isNotEmpty() }
        println("field: " + kb.text())
        println("suggestions: " + kb.chips())
        activity.setContentView(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            addView(field, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            addView(kb.root)
        })
        return activity.window.decorView
    }
}
