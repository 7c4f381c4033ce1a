package com.caldefen.keyboard;

import android.widget.LinearLayout;

import java.util.LinkedHashMap;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Ref;

/** Toggle callback that forwards the new checked state to the matching {@link SettingsActivity} handler by kind. */
public final class SettingsValueListener implements Function1 {

    public final Ref.ObjectRef state;
    public final SettingsActivity activity;
    public final Function0 handler;
    public final LinearLayout layout;
    public final LinkedHashMap valuesMap;
    public final int kind;

    public SettingsValueListener(Ref.ObjectRef state, SettingsActivity activity, Function0 handler, LinearLayout layout, LinkedHashMap valuesMap, int kind) {
        this.kind = kind;
        this.state = state;
        this.activity = activity;
        this.handler = handler;
        this.layout = layout;
        this.valuesMap = valuesMap;
    }

    @Override
    public final Object invoke(Object obj) {
        // Kind 0 routes to the custom theme handler. Every other kind routes to
        // onTextGlowSwitch. obj must be a Boolean: null fails on unboxing, and any other type
        // throws ClassCastException.
        switch (this.kind) {
        case 0:
        return SettingsActivity.onThirdColorSwitch(this.state, this.activity, this.handler, this.layout, this.valuesMap, (Boolean) obj);
        default:
        return SettingsActivity.onTextGlowSwitch(this.state, this.activity, this.handler, this.layout, this.valuesMap, (Boolean) obj);
        }
    }
}
