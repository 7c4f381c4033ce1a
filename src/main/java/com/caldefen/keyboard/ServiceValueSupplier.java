/*
 * Binds the keyboard service to one numbered action so that action can be handed around as a
 * Kotlin Function0; invoke runs it and returns the callee's result.
 */
package com.caldefen.keyboard;

/** No-argument supplier backed by the keyboard service; {@code kind} selects the value. */
public final class ServiceValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    /**
     * The only argument any case passes on; invoke reads no other state.
     */
    public final VKeyKeyboardService service;

    public ServiceValueSupplier(VKeyKeyboardService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 to 18 each map to one service call and every other value returns
        // hideKeyboard; callers pass these numbers, so renumbering a case changes what they
        // receive.
        switch (this.kind) {
            // Kind 0 differs from the rest: clearPendingVoice is reached through the prediction
            // coroutine's companion, and invoke returns Unit itself instead of a callee result.
            case 0:
                RenderWordPredictionsCoroutine.Companion.clearPendingVoice(this.service);
                return kotlin.Unit.INSTANCE;
            case 1:
                // From here on each case returns the service method's result unchanged; invoke
                // adds no handling, so an exception from a callee reaches whoever invoked this
                // supplier.
                return VKeyKeyboardService.openSettings(this.service);
            case 2:
                return VKeyKeyboardService.undo(this.service);
            case 3:
                return VKeyKeyboardService.redo(this.service);
            case 4:
                return VKeyKeyboardService.openClipboardPanel(this.service);
            case 5:
                return VKeyKeyboardService.openEmojiPanel(this.service);
            case 6:
                return VKeyKeyboardService.openOcr(this.service);
            case 7:
                return VKeyKeyboardService.editSelectAll(this.service);
            case 8:
                return VKeyKeyboardService.editCopy(this.service);
            case 9:
                return VKeyKeyboardService.editCut(this.service);
            case 10:
                return VKeyKeyboardService.editPaste(this.service);
            case 11:
                return VKeyKeyboardService.toggleSkinTonePalette(this.service);
            case 12:
                return VKeyKeyboardService.showRecentEmojis(this.service);
            case 13:
                return VKeyKeyboardService.typeEmojiPanelSpace(this.service);
            case 14:
                return VKeyKeyboardService.closeEmojiSearch(this.service);
            case 15:
                return VKeyKeyboardService.openClipboardManager(this.service);
            case 16:
                return VKeyKeyboardService.cancelVoiceRecording(this.service);
            case 17:
                return VKeyKeyboardService.dismissLongPressPopup(this.service);
            case 18:
                return VKeyKeyboardService.openVoiceHistory(this.service);
            default:
                // Reached for 19 and above and for negative kinds alike, so an out-of-range number
                // calls hideKeyboard instead of failing.
                return VKeyKeyboardService.hideKeyboard(this.service);
        }
    }
}
