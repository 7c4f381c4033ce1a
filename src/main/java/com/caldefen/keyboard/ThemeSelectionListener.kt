/*
 * Saves every theme pick directly to prefs and shows or hides the studio panel.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import kotlin.enums.EnumEntries

// پنل استودیو فقط برای تم CUSTOM نمایش داده می‌شود
internal class ThemeSelectionListener(private val themes: EnumEntries<KeyboardTheme>, private val activity: SettingsActivity, private val studioPanel: LinearLayout): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        val theme=themes[position]
        activity.prefs.setKeyboardTheme(theme)
        // There is no suppress flag here, so the callback the spinner fires when it is first
        // populated also writes prefs and sets the panel visibility.
        studioPanel.visibility=if (theme==KeyboardTheme.CUSTOM) View.VISIBLE else View.GONE
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
