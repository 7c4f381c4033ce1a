/*
 * Packages a keyboard-service task as a Runnable bound to the service: backspace repeat,
 * prediction, space hold, the recording duration limit, emoji search refresh or a status-label
 * update, chosen by type.
 */
package com.caldefen.keyboard;

public final class ServiceRunnable implements Runnable {
    public final int type;
    public final VKeyKeyboardService service;

    public ServiceRunnable(VKeyKeyboardService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                VKeyKeyboardService.repeatBackspace(this.service);
                return;
            case 1:
                VKeyKeyboardService.runPredictionTask(this.service);
                return;
            case 2:
                VKeyKeyboardService.onSpaceHold(this.service);
                return;
            case 3:
                VKeyKeyboardService.stopAtMaxDuration(this.service);
                return;
            case 4:
                VKeyKeyboardService.refreshEmojiSearchResults(this.service);
                return;
            case 5:
                // Type 5 and any value outside 0 to 4 do the same thing, calling the instance
                // method directly instead of a static helper.
                this.service.updatePassiveStatusLabel();
                return;
            default:
                this.service.updatePassiveStatusLabel();
                return;
        }
    }
}
