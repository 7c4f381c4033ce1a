/*
 * Handles a long press on a keyboard view by calling one of two service methods and returning its
 * boolean.
 */
package com.caldefen.keyboard;

import android.view.View;

/** Long-click handler for keyboard views; {@code kind} selects the service callback. */
public final class ServiceLongClickListener2 implements View.OnLongClickListener {
    public final int kind;
    public final VKeyKeyboardService service;

    public ServiceLongClickListener2(VKeyKeyboardService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // android.view.View.OnLongClickListener
    public final boolean onLongClick(View view) {
        // The returned boolean tells Android whether the long press was consumed; kind 0 calls
        // showImePicker and every other kind calls openEmojiPanel.
        switch (this.kind) {
            case 0:
                return VKeyKeyboardService.showImePicker(this.service, view);
            default:
                return VKeyKeyboardService.openEmojiPanel(this.service, view);
        }
    }
}
