/*
 * Re-renders the dictionary list on every edit of the search field, handing renderList all the
 * stored views, flags and the update callback.
 */
package com.caldefen.keyboard

import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView

class DictionarySearchWatcher(
    private val searchEt: EditText,
    private val activity: SettingsActivity,
    private val countInfo: TextView,
    private val isEn: Boolean,
    private val listBox: LinearLayout,
    private val layoutDir: Int,
    private val onUpdated: () -> Unit,
) : TextWatcher {
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
    /**
     * This runs after the edit is applied, so searchEt already holds the new text when renderList
     * receives it; the other two callbacks do nothing.
     */
    override fun afterTextChanged(s: Editable?) {
        renderList(searchEt, activity, countInfo, isEn, listBox, layoutDir, onUpdated)
    }
}
