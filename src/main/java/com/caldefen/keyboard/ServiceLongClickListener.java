/*
 * Handles long presses: type 0 opens the selection-mode picker for a String payload; other types
 * pass an EmojiItem to the skin-tone handler.
 */
package com.caldefen.keyboard;

import android.view.View;

public final class ServiceLongClickListener implements View.OnLongClickListener {
    public final int type;
    public final Object payload;
    public final VKeyKeyboardService service;

    public ServiceLongClickListener(VKeyKeyboardService service, Object payload, int type) {
        this.type = type;
        this.service = service;
        this.payload = payload;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The returned boolean comes straight from the handler and tells Android whether the long
        // press was consumed.
        switch (this.type) {
            case 0:
                return VKeyKeyboardService.showSelectionModePicker(this.service, (String) this.payload, view);
            default:
                return EmojiGridAdapter.onSkinToneLongClick(this.service, (EmojiItem) this.payload, view);
        }
    }
}
