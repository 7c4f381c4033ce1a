/*
 * Updates the custom theme style from a spinner. cfg is a shared Ref holding the current config,
 * and its first selection callback is skipped through skipInitialStyleSelect.
 */
package com.caldefen.keyboard

import android.view.View
import android.widget.AdapterView
import android.widget.LinearLayout
import kotlin.enums.EnumEntries
import kotlin.jvm.internal.Ref

// انتخاب استایل جدید در تنظیمات تم سفارشی ذخیره و پیش‌نمایش به‌روز می‌شود
internal class StyleSelectionListener(private val skipInitialStyleSelect: Ref.BooleanRef, private val cfg: Ref.ObjectRef<CustomThemeConfig>, private val styles: EnumEntries<CustomThemeStyle>, private val activity: SettingsActivity, private val onActivateCustom: () -> Unit, private val previewBox: LinearLayout, private val swatchCircles: LinkedHashMap<String, View>): AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        if (skipInitialStyleSelect.element) {
            skipInitialStyleSelect.element=false
            return
        }
        // copy replaces only the style and keeps every other field of the current config.
        val updated=cfg.element.copy(style = styles[position])
        // The Ref, the new config, the preview box and the swatch views all go to
        // persistAndRefresh, which saves the change and refreshes the preview.
        persistAndRefresh(cfg, activity, onActivateCustom, previewBox, swatchCircles, updated)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {}
}
