/*
 * Copies a model picked in the spinner into modelInput and redraws the model card. The model list
 * is read from a shared Ref on every selection, so it always reflects the latest list set by the
 * provider listener through bindModelsForProvider.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import com.caldefen.keyboard.SettingsActivity.CollapsibleCardHolder
import kotlin.jvm.internal.Ref

// تا وقتی suppressModelInit فعال است، انتخاب مدل نادیده گرفته می‌شود
internal class ModelSelectionListener(private val suppressModelInit: Ref.BooleanRef, private val currentProviderModels: Ref.ObjectRef<List<String>>, private val activity: SettingsActivity, private val modelAcc: CollapsibleCardHolder, private val selectedModelTitle: TextView, private val selectedModelMeta: TextView, private val isEn: Boolean, private val selectedModelDesc: TextView): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?,view: View?,position: Int,id: Long) {
        if (suppressModelInit.element) return
        val models=currentProviderModels.element
        // A position beyond the current list is ignored, for example when the spinner reports an
        // index after a shorter list replaced a longer one.
        if (position<models.size) {
            activity.modelInput.setText(models[position])
            updateSelectedModelCard(modelAcc, selectedModelTitle, selectedModelMeta, isEn, selectedModelDesc, models[position])
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
