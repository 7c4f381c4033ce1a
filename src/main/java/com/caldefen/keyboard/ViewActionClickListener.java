/*
 * Lets one listener class serve a lock notice, a selection-mode row and a collapsible settings
 * card: each constructor fixes the type and stores objects in owner, primary, secondary and
 * container, and onClick casts them back for the matching handler.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function1;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import kotlin.jvm.internal.Ref;

public final class ViewActionClickListener implements View.OnClickListener {
    public final int type;
    public final Object owner;
    public final LinearLayout container;
    public final Object primary;
    public final Object secondary;

    /**
     * Type 1, selection-mode row: text goes to primary and modeKey to secondary.
     */
    public ViewActionClickListener(VKeyKeyboardService service, String text, LinearLayout list, String modeKey) {
        this.type = 1;
        this.owner = service;
        this.primary = text;
        this.container = list;
        this.secondary = modeKey;
    }

    /**
     * Type 0, lock notice: the LinearLayout's position is what tells this overload from the type 1
     * one, since both otherwise take a service and two Strings.
     */
    public ViewActionClickListener(VKeyKeyboardService service, String reason, String action, LinearLayout list) {
        this.type = 0;
        this.owner = service;
        this.primary = reason;
        this.secondary = action;
        this.container = list;
    }

    /**
     * Type 2, collapsible card: the BooleanRef goes in owner and the title function in secondary,
     * so owner is not a service for this type.
     */
    public ViewActionClickListener(Ref.BooleanRef booleanHolder, LinearLayout content, TextView title, Function1 titleProvider) {
        this.type = 2;
        this.owner = booleanHolder;
        this.container = content;
        this.primary = title;
        this.secondary = titleProvider;
    }

    @Override
    public final void onClick(View view) {
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onLockNoticeClick((VKeyKeyboardService) this.owner, (String) this.primary, this.container, (String) this.secondary, view);
                return;
            case 1:
                VKeyKeyboardService.onSelectionModeClick((VKeyKeyboardService) this.owner, (String) this.primary, this.container, (String) this.secondary, view);
                return;
            default:
                SettingsActivity.onCollapsibleCardClick((Ref.BooleanRef) this.owner, this.container, (TextView) this.primary, (Function1) this.secondary, view);
                return;
        }
    }
}
