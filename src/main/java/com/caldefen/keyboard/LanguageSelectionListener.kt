/*
 * Switches the app language from a spinner and skips only the first, initial selection callback.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

// با تغییر زبان، ورودی‌ها ذخیره و اکتیویتی دوباره ساخته می‌شود
internal class LanguageSelectionListener(private val suppressLangInit: Ref.BooleanRef, private val langs: EnumEntries<AppLanguage>, private val activity: SettingsActivity): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (suppressLangInit.element) {
            suppressLangInit.element=false
            return
        }
        val language=langs[position]
        // Picking the current language again does nothing. saveInputs runs before the language is
        // stored and the activity is rebuilt, so values typed into the fields are kept.
        if (language!=activity.prefs.getAppLanguage()) {
            activity.saveInputs()
            activity.prefs.setAppLanguage(language)
            activity.recreate()
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
