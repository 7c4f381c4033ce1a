/*
 * Routes an error String, with the label fixed at construction, to the purchase error handler for
 * one of two plans and returns that handler's result.
 */
package com.caldefen.keyboard;

import android.widget.TextView;

/** One-argument text callback that updates a label; {@code kind} selects which. */
public final class TextViewFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final TextView textView;

    public TextViewFunction(TextView textView, int kind) {
        this.kind = kind;
        this.textView = textView;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        switch (this.kind) {
            case 0:
                // Kind 0 goes to the Plus handler; every other value goes to the Pro handler.
                return SettingsActivity.onPlusPurchaseError(this.textView, (String) obj);
            default:
                return SettingsActivity.onProPurchaseError(this.textView, (String) obj);
        }
    }
}
