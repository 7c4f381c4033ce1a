/*
 * Runs one step of the live speech controller when posted for later, choosing between a delayed
 * restart, the silence monitor, an immediate recognizer restart and the end-of-speech watchdog.
 */
package com.caldefen.keyboard;

/** Deferred task posted by the live speech controller; {@code kind} selects the step. */
public final class LiveSpeechTask implements Runnable {
    public final int kind;
    public final LiveSpeechController controller;

    public LiveSpeechTask(LiveSpeechController controller, int kind) {
        this.kind = kind;
        this.controller = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                // Kinds 0 and 1 differ only in the delay passed on, 900 against 1,200, in whatever
                // unit scheduleRestart uses.
                this.controller.scheduleRestart(900L);
                return;
            case 1:
                this.controller.scheduleRestart(1_200L);
                return;
            case 2:
                this.controller.runSilenceMonitor();
                return;
            case 3:
                this.controller.restartRecognizer();
                return;
            default:
                // Any kind above 3, and any negative kind, runs the controller's watchdog Runnable
                // directly on the current thread.
                this.controller.endOfSpeechWatchdog.run();
                return;
        }
    }
}
