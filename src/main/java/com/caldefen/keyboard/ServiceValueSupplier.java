package com.caldefen.keyboard;

/** No-argument supplier backed by the keyboard service; {@code kind} selects the value. */
public final class ServiceValueSupplier implements kotlin.jvm.functions.Function0 {
    public final int kind;
    public final VKeyKeyboardService service;

    public ServiceValueSupplier(VKeyKeyboardService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override // Function0
    public final Object invoke() {
        // Kinds 0 to 18 each map to one service call and every other value returns
        // createDefaultValue; callers pass these numbers, so renumbering a case changes what they
        // receive.
        switch (this.kind) {
            case 0:
                RenderWordPredictionsCoroutine.Companion.clearPendingVoice(this.service);
                return kotlin.Unit.INSTANCE;
            case 1:
                return VKeyKeyboardService.createToolbar(this.service);
            case 2:
                return VKeyKeyboardService.createToolbarItems(this.service);
            case 3:
                return VKeyKeyboardService.getToolbarItems(this.service);
            case 4:
                return VKeyKeyboardService.createToolbarRow(this.service);
            case 5:
                return VKeyKeyboardService.createToolbarActions(this.service);
            case 6:
                return VKeyKeyboardService.getToolbarPanel(this.service);
            case 7:
                return VKeyKeyboardService.createEditShortcutsList(this.service);
            case 8:
                return VKeyKeyboardService.createEditShortcutsGrid(this.service);
            case 9:
                return VKeyKeyboardService.createEditShortcutsBarItems(this.service);
            case 10:
                return VKeyKeyboardService.createEditShortcutsBar(this.service);
            case 11:
                return VKeyKeyboardService.createEmojiPanelSpec(this.service);
            case 12:
                return VKeyKeyboardService.getEmojiPanelSpec(this.service);
            case 13:
                return VKeyKeyboardService.buildEmojiPanel2(this.service);
            case 14:
                return VKeyKeyboardService.getEmojiSearchStrip(this.service);
            case 15:
                return VKeyKeyboardService.createClipboardPanelSpec(this.service);
            case 16:
                return VKeyKeyboardService.toggleVoiceRecordingAction(this.service);
            case 17:
                return VKeyKeyboardService.buildLongPressAlternates(this.service);
            case 18:
                return VKeyKeyboardService.createMainToolbarSpec(this.service);
            default:
                return VKeyKeyboardService.createDefaultValue(this.service);
        }
    }
}
