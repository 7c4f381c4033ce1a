package com.caldefen.keyboard;

import android.view.View;

/**
 * Binds one clipboard item to a click. type picks the handler, and the item is passed along with
 * the clicked view.
 */
public final class ClipboardItemClickListener implements View.OnClickListener {
    public final int type;
    public final ClipboardItem item;
    public final VKeyKeyboardService service;

    public ClipboardItemClickListener(VKeyKeyboardService vKeyKeyboardService, ClipboardItem clipboardItem, int i) {
        this.type = i;
        this.service = vKeyKeyboardService;
        this.item = clipboardItem;
    }

    @Override
    public final void onClick(View view) {
        // 0 and 1 are explicit; every other value runs onClipboardItemClick3.
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onClipboardItemClick(this.service, this.item, view);
                return;
            case 1:
                VKeyKeyboardService.onClipboardItemClick2(this.service, this.item, view);
                return;
            default:
                VKeyKeyboardService.onClipboardItemClick3(this.service, this.item, view);
                return;
        }
    }
}
