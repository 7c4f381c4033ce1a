/*
 * Saves the spinner's chosen voice mode to prefs and shows the custom prompt field only when
 * CUSTOM is chosen.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import androidx.core.view.isVisible

import com.google.android.material.textfield.TextInputLayout
import kotlin.enums.EnumEntries

class VoiceModeSelectionListener(
    private val modes: EnumEntries<AiVoiceMode>,
    private val activity: SettingsActivity,
    private val customPromptLayout: TextInputLayout,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // position indexes modes directly, so the adapter must list items in the same order as the
        // enum entries.
        val mode = modes[position]
        activity.prefs.setVoiceMode(mode)
        customPromptLayout.isVisible = mode == AiVoiceMode.CUSTOM
    }
    /**
     * Clearing the selection leaves the saved mode and field visibility unchanged.
     */
    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
