/*
 * Applies one input either to an emoji map or to a live streaming session, depending on kind.
 */
package com.caldefen.keyboard;

import java.util.LinkedHashMap;

/** One-argument function used for emoji parsing and live audio chunks; {@code kind} selects which. */
public final class ValueTransformFunction implements kotlin.jvm.functions.Function1 {
    public final int kind;
    public final Object target;

    public ValueTransformFunction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override // Function1
    public final Object invoke(Object arg) {
        switch (this.kind) {
            case 0:
                // parseEmojiLine gets the same LinkedHashMap on every call, so anything it stores
                // there builds up across lines; invoke returns Unit itself.
                EmojiData.parseEmojiLine((LinkedHashMap) this.target, (String) arg);
                return kotlin.Unit.INSTANCE;
            default:
                // Other kinds hand the raw byte array to onPcmChunk together with the session and
                // return its result.
                return VKeyKeyboardService.onPcmChunk((LiveTranscribeWsClient.LiveStreamingSession) this.target, (byte[]) arg);
        }
    }
}
