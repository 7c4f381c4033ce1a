/*
 * Watches the combo view's text input and, after each edit, writes a formatted copy into the combo
 * view's f, so f never shows empty text.
 */
package com.google.android.material.timepicker;

import A0.n_2;

import android.text.Editable;
import android.text.TextUtils;

public final class a_2 extends n_2 {
    public final ChipTextInputComboView f;

    public a_2(ChipTextInputComboView chipTextInputComboView) {
        this.f = chipTextInputComboView;
    }

    @Override
    public final void afterTextChanged(Editable editable) {
        boolean isEmpty = TextUtils.isEmpty(editable);
        ChipTextInputComboView chipTextInputComboView = this.f;
        if (isEmpty) {
            chipTextInputComboView.f.setText(ChipTextInputComboView.a(chipTextInputComboView, "00"));
            return;
        }
        String formatted = ChipTextInputComboView.a(chipTextInputComboView, editable);
        // If formatting a non-empty edit still yields empty text, "00" is formatted and shown
        // instead, the same as for an empty edit.
        if (TextUtils.isEmpty(formatted)) {
            formatted = ChipTextInputComboView.a(chipTextInputComboView, "00");
        }
        chipTextInputComboView.f.setText(formatted);
    }
}
