/*
 * Binds a voice history screen and one entry to an action chosen by kind, so a row can hand out
 * playback, copy and delete callbacks as Function0 values.
 */
package com.caldefen.keyboard;

/** Action on a voice history entry; {@code kind} selects the action. */
public final class VoiceHistorySupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final VoiceHistoryActivity activity;
    public final VoiceRecordEntry entry;

    public VoiceHistorySupplier(VoiceHistoryActivity activity, VoiceRecordEntry entry, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.entry = entry;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 and 1 map to togglePlayback and copyTranscript; 2 and any other value reach
        // deleteEntry, so a mistaken kind runs the delete path.
        switch (this.kind) {
            case 0:
                return VoiceHistoryActivity.togglePlayback(this.activity, this.entry);
            case 1:
                return VoiceHistoryActivity.copyTranscript(this.activity, this.entry);
            default:
                return VoiceHistoryActivity.deleteEntry(this.activity, this.entry);
        }
    }
}
