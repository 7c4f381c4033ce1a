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
        // Kinds 0 to 3 map to fixed steps and every other value runs the end-of-speech watchdog,
        // so a new step needs its own case before default.
        switch (this.kind) {
            case 0:
                LiveSpeechController.scheduleRestartAfterSilence(this.controller);
                return;
            case 1:
                LiveSpeechController.scheduleRestartAfterNoSpeech(this.controller);
                return;
            case 2:
                LiveSpeechController.runSilenceMonitor(this.controller);
                return;
            case 3:
                LiveSpeechController.runRestartRecognizer(this.controller);
                return;
            default:
                LiveSpeechController.runEndOfSpeechWatchdog(this.controller);
                return;
        }
    }
}
