/*
 * Adapts two single-argument service callbacks to Function1: type 0 receives a recording level as
 * an Integer, any other type an EmojiItem.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function1;

public final class ServiceFunction implements Function1 {
    public final int type;
    public final VKeyKeyboardService service;

    public ServiceFunction(VKeyKeyboardService service, int type) {
        this.type = type;
        this.service = service;
    }

    @Override
    public final Object invoke(Object arg) {
        switch (this.type) {
            case 0:
                // Unboxing means a null level throws NullPointerException.
                return VKeyKeyboardService.showRecordingLevel(this.service, ((Integer) arg).intValue());
            default:
                return VKeyKeyboardService.searchHitEmoji(this.service, (EmojiItem) arg);
        }
    }
}
