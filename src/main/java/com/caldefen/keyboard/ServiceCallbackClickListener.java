/*
 * Runs a stored Function0 callback through one of three VKeyKeyboardService click handlers (icon,
 * text or pill button), picked by type, passing the service, the callback and the clicked view.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;
import android.view.View;

public final class ServiceCallbackClickListener implements View.OnClickListener {
    public final int type;
    /**
     * Passed through untouched; whether and when it runs is decided by the chosen handler.
     */
    public final Function0 callback;
    public final VKeyKeyboardService service;

    public ServiceCallbackClickListener(VKeyKeyboardService service, Function0 callback, int type) {
        this.type = type;
        this.service = service;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // 0 and 1 are explicit; any other type runs onPillButtonClick.
        switch (this.type) {
            case 0:
                VKeyKeyboardService.onIconButtonClick(this.service, this.callback, view);
                return;
            case 1:
                VKeyKeyboardService.onTextButtonClick(this.service, this.callback, view);
                return;
            default:
                VKeyKeyboardService.onPillButtonClick(this.service, this.callback, view);
                return;
        }
    }
}
