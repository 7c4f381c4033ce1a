package com.caldefen.keyboard;

import android.view.View;

/**
 * One listener class serves several buttons; type picks which static handler on
 * VKeyKeyboardService runs.
 */
public final class ServiceClickListener implements View.OnClickListener {
    public final int type;
    public final VKeyKeyboardService service;

    public ServiceClickListener(VKeyKeyboardService vKeyKeyboardService, int i) {
        this.type = i;
        this.service = vKeyKeyboardService;
    }

    @Override
    public final void onClick(View view) {
        // Values 0 to 5 map to named handlers; any other value, negatives included, falls to
        // onToolbarButtonClick.
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onToolbarClick(this.service, view);
                return;
            case 1:
                VKeyKeyboardService.onToolbarClick2(this.service, view);
                return;
            case 2:
                VKeyKeyboardService.onToolbarAction(this.service, view);
                return;
            case 3:
                VKeyKeyboardService.onEmojiPanelClick(this.service, view);
                return;
            case 4:
                VKeyKeyboardService.onEmojiPanelClick2(this.service, view);
                return;
            case 5:
                VKeyKeyboardService.onKeyboardActionClick(this.service, view);
                return;
            default:
                VKeyKeyboardService.onToolbarButtonClick(this.service, view);
                return;
        }
    }
}
