/*
 * Handles a provider pick. It saves the provider to prefs, refreshes the provider card title,
 * resets the base URL for built-in providers, and then rebinds the model spinner. It shares the
 * model list Ref and suppressModelInit with ModelSelectionListener, so the model binding can mute
 * that listener.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import android.widget.Spinner
import android.widget.TextView
import com.caldefen.keyboard.SettingsActivity.CollapsibleCardHolder
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

// اولین فراخوانی (هنگام مقداردهی اسپینر) با suppressProviderInit نادیده گرفته می‌شود
internal class ProviderSelectionListener(private val providers: EnumEntries<ApiProvider>, private val suppressProviderInit: Ref.BooleanRef, private val activity: SettingsActivity, private val providerAcc: CollapsibleCardHolder, private val currentProviderModels: Ref.ObjectRef<List<String>>, private val isEn: Boolean, private val suppressModelInit: Ref.BooleanRef, private val modelSpinner: Spinner, private val modelAcc: CollapsibleCardHolder, private val selectedModelTitle: TextView, private val selectedModelMeta: TextView, private val selectedModelDesc: TextView): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?,view: View?,position: Int,id: Long) {
        // The provider is looked up before the suppress check, so position must be a valid index
        // even on the call that gets skipped.
        val selectedProvider=providers[position]
        if (suppressProviderInit.element) {
            suppressProviderInit.element=false
            return
        }
        activity.prefs.setApiProvider(selectedProvider)
        providerAcc.refreshTitle()
        // Both custom providers keep the user's own base URL; any other provider overwrites the
        // field and prefs.baseUrl with its defaultBaseUrl.
        if (selectedProvider!=ApiProvider.CUSTOM_OPENAI&&selectedProvider!=ApiProvider.CUSTOM_GEMINI) {
            // baseUrlInput ممکن است هنوز ساخته نشده باشد
            val baseUrlInput=try { activity.baseUrlInput } catch (e: UninitializedPropertyAccessException) { null }
            baseUrlInput?.setText(selectedProvider.defaultBaseUrl)
            // Prefs are written even when the field does not exist yet, so the default is stored
            // either way.
            activity.prefs.setBaseUrl(selectedProvider.defaultBaseUrl)
        }
        // The models are rebound for every provider, custom ones included, and only after prefs
        // already hold the new provider.
        bindModelsForProvider(currentProviderModels, isEn, suppressModelInit, activity, modelSpinner, modelAcc, selectedModelTitle, selectedModelMeta, selectedModelDesc, selectedProvider, null)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
