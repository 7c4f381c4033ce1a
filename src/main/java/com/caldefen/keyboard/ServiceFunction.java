package com.caldefen.keyboard;

import kotlin.jvm.functions.Function1;

public final class ServiceFunction implements Function1 {
    public final int type;
    public final VKeyKeyboardService service;

    public ServiceFunction(VKeyKeyboardService vKeyKeyboardService, int i) {
        this.type = i;
        this.service = vKeyKeyboardService;
    }

    @Override
    public final Object invoke(Object obj) {
        // Type 0 needs an Integer, and a null throws NullPointerException on unboxing. Any other
        // type needs an EmojiItem, or the cast throws.
        switch (this.type) {
            case 0:
                return VKeyKeyboardService.voiceRecordingToggle(this.service, ((Integer) obj).intValue());
            default:
                return VKeyKeyboardService.matchesEmojiSearch(this.service, (EmojiItem) obj);
        }
    }
}
