package com.caldefen.keyboard;

/** Deferred task for a streaming session or the settings screen; {@code kind} selects which. */
public final class SessionOrSettingsTask implements Runnable {
    public final int kind;
    public final Object target;

    public SessionOrSettingsTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Kind 0 starts the streaming session asynchronously; every other kind casts target to
        // SettingsActivity, so a mismatched target throws ClassCastException.
        switch (this.kind) {
            case 0:
                LiveTranscribeWsClient.LiveStreamingSession.runStartAsync((LiveTranscribeWsClient.LiveStreamingSession) this.target);
                return;
            default:
                SettingsActivity.onSectionSelected((SettingsActivity) this.target);
                return;
        }
    }
}
