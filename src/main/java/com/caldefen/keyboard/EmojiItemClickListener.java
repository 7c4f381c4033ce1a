/*
 * Sends a click on an emoji view, with the emoji entry and keyboard service bound at construction,
 * either to the service's emoji handler or to the grid adapter's skin-tone handler.
 */
package com.caldefen.keyboard;

import android.view.View;

/** Click handler for emoji entries; {@code kind} selects the callback. */
public final class EmojiItemClickListener implements View.OnClickListener {
    public final int kind;
    public final VKeyKeyboardService service;
    public final EmojiItem item;

    public EmojiItemClickListener(VKeyKeyboardService service, EmojiItem item, int kind) {
        this.kind = kind;
        this.service = service;
        this.item = item;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Kind 0 picks the service handler; any other kind goes to onSkinToneClick.
        switch (this.kind) {
            case 0:
                VKeyKeyboardService.onEmojiClicked(this.service, this.item, view);
                return;
            default:
                EmojiGridAdapter.onSkinToneClick(this.service, this.item, view);
                return;
        }
    }
}
