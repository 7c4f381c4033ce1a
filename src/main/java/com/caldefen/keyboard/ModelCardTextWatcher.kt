/*
 * Keeps the selected-model card in step with typed model text. Each edit redraws the card from the
 * field's full current text, and only afterTextChanged does anything.
 */
package com.caldefen.keyboard

import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import com.caldefen.keyboard.SettingsActivity.CollapsibleCardHolder

internal class ModelCardTextWatcher(private val modelAcc: CollapsibleCardHolder, private val selectedModelTitle: TextView, private val selectedModelMeta: TextView, private val isEn: Boolean, private val selectedModelDesc: TextView): TextWatcher {
    override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {
        }

    override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
        }

    override fun afterTextChanged(editable: Editable?) {
        // A null Editable becomes an empty string, so the card is still redrawn, for a blank
        // model, instead of being skipped.
        updateSelectedModelCard(
            modelAcc,
            selectedModelTitle,
            selectedModelMeta,
            isEn,
            selectedModelDesc,
            editable?.toString().orEmpty()
        )
            }
}
