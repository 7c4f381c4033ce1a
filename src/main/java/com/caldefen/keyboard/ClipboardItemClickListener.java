/*
 * Binds a clipboard entry and the keyboard service to a click, sending it by type to the
 * item-click, pin-toggle or delete handler on VKeyKeyboardService, each receiving the service, the
 * item and the clicked view.
 */
package com.caldefen.keyboard;

import android.view.View;

public final class ClipboardItemClickListener implements View.OnClickListener {
    public final int type;
    /**
     * The entry the chosen handler acts on; fixed at construction, so each listener is tied to one
     * item.
     */
    public final ClipboardItem item;
    public final VKeyKeyboardService service;

    public ClipboardItemClickListener(VKeyKeyboardService service, ClipboardItem item, int type) {
        this.type = type;
        this.service = service;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        // 0 and 1 are explicit; every other value runs deleteClipboardItem.
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onClipboardItemClick(this.service, this.item, view);
                return;
            case 1:
                VKeyKeyboardService.toggleClipboardPin(this.service, this.item, view);
                return;
            default:
                VKeyKeyboardService.deleteClipboardItem(this.service, this.item, view);
                return;
        }
    }
}
