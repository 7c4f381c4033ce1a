/*
 * Turns a Boolean, read as an expanded state, into a card title by passing it with the fixed flag
 * to one of two static title builders on the settings screen.
 */
package com.caldefen.keyboard;

/** Boolean callback for the AI settings section; {@code kind} selects the callback. */
public final class BooleanValueFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final boolean flag;

    public BooleanValueFunction(int kind, boolean flag) {
        this.kind = kind;
        this.flag = flag;
    }

    @Override // Function1
    public final Object invoke(Object obj) {
        // Unboxing throws NullPointerException when invoke gets null and ClassCastException for
        // any non-Boolean argument.
        boolean expanded = ((Boolean) obj).booleanValue();
        switch (this.kind) {
            case 0:
                return SettingsActivity.otherModelsCardTitle(this.flag, expanded);
            default:
                return SettingsActivity.modelCatalogCardTitle(this.flag, expanded);
        }
    }
}
