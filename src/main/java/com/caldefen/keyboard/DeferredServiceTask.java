/*
 * Runs one deferred step for the live speech controller or the keyboard service, passing on the
 * stored Serializable argument.
 */
package com.caldefen.keyboard;

import kotlin.jvm.internal.Ref;

import java.io.Serializable;

/** Deferred task carrying one argument; {@code kind} selects the target. */
public final class DeferredServiceTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final Serializable argument;

    public DeferredServiceTask(Object owner, Serializable argument, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.argument = argument;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 reads the BooleanRef's element when the task runs, not when it is built, so a
        // change made to that ref in between is what finishSilenceMonitor sees; other kinds expect
        // owner to be the service and argument a String.
        switch (this.kind) {
            case 0:
                ((LiveSpeechController) this.owner).finishSilenceMonitor(((Ref.BooleanRef) this.argument).element);
                return;
            default:
                VKeyKeyboardService.appendVoiceRecordingText((VKeyKeyboardService) this.owner, (String) this.argument);
                return;
        }
    }
}
