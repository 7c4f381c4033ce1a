package com.caldefen.keyboard;

import kotlin.jvm.functions.Function1;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

/**
 * One class for three click shapes. The constructor fixes type, and owner, primary and secondary
 * are typed Object, so each branch casts them back.
 */
public final class ViewActionClickListener implements View.OnClickListener {
    public final int type;
    public final Object owner;
    public final LinearLayout container;
    public final Object primary;
    public final Object secondary;

    /**
     * Type 1. Parameters differ from the type 0 constructor only in order: String, LinearLayout,
     * String here versus String, String, LinearLayout there. Argument order alone picks the
     * handler.
     */
    public ViewActionClickListener(VKeyKeyboardService service, String label, LinearLayout linearLayout, String value) {
        this.type = 1;
        this.owner = service;
        this.primary = label;
        this.container = linearLayout;
        this.secondary = value;
    }

    public ViewActionClickListener(VKeyKeyboardService service, String titleRes, String actionId, LinearLayout dialogContainer) {
        this.type = 0;
        this.owner = service;
        this.primary = titleRes;
        this.secondary = actionId;
        this.container = dialogContainer;
    }

    /**
     * Type 2: owner is a BooleanHolder rather than a service, and the click goes to
     * SettingsActivity.
     */
    public ViewActionClickListener(Ref.BooleanRef booleanHolder, LinearLayout linearLayout, TextView textView, Function1 onOpen) {
        this.type = 2;
        this.owner = booleanHolder;
        this.container = linearLayout;
        this.primary = textView;
        this.secondary = onOpen;
    }

    @Override
    public final void onClick(View view) {
        // Each branch casts to the types its own constructor stored. The fields are final, so that
        // pairing holds for the listener's life.
        switch (this.type) {
            case 0:
                LinearLayout linearLayout = this.container;
                VKeyKeyboardService.onLabeledActionClick((VKeyKeyboardService) this.owner, (String) this.primary, linearLayout, (String) this.secondary, view);
                return;
            case 1:
                LinearLayout linearLayout2 = this.container;
                VKeyKeyboardService.onLabeledRowClick((VKeyKeyboardService) this.owner, (String) this.primary, linearLayout2, (String) this.secondary, view);
                return;
            default:
                TextView textView = (TextView) this.primary;
                Function1 callback = (Function1) this.secondary;
                SettingsActivity.onCollapsibleCardClick((Ref.BooleanRef) this.owner, this.container, textView, callback, view);
                return;
        }
    }
}
