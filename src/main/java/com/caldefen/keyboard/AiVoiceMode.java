/*
 * Defines the voice input modes, each carrying a storage key, a short and a full label, and two
 * flags for live streaming and Gemini live realtime use. Every constant is built through the
 * masked constructor, which forwards to the plain one after forcing flags off as its mask asks.
 * fromKey turns a stored key back into a mode by scanning entries in declaration order, with one
 * extra alias and STANDARD as the fallback, and the static fromKey only delegates to Companion.
 */
package com.caldefen.keyboard;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

import java.util.Iterator;

public enum AiVoiceMode {
    /**
     * Mask 16 keeps isLiveStreaming as passed (true) and forces isGeminiLiveRealtime off, so LIVE
     * is the only constant with live streaming on.
     */
    LIVE("live", "\u0632\u0646\u062f\u0647", "\u062a\u0627\u06cc\u067e \u0632\u0646\u062f\u0647 \u0631\u0627\u06cc\u06af\u0627\u0646 \u0628\u0627 \u06af\u0641\u062a\u0627\u0631 \u06af\u0648\u06af\u0644 (\u0628\u062f\u0648\u0646 \u0646\u06cc\u0627\u0632 \u0628\u0647 API \u0648 \u0627\u0634\u062a\u0631\u0627\u06a9)", true, false, 16, null),
    /**
     * Mask 8 forces isLiveStreaming off while the true realtime flag survives, making LIVE_PLUS
     * the only constant with isGeminiLiveRealtime set.
     */
    LIVE_PLUS("live_plus", "\u0632\u0646\u062f\u0647+", "\u062a\u0627\u06cc\u067e \u0632\u0646\u062f\u0647 \u0647\u0648\u0634\u0645\u0646\u062f \u0628\u0627 \u062c\u0645\u06cc\u0646\u0627\u06cc (\u0646\u06cc\u0627\u0632\u0645\u0646\u062f API \u0648 \u0627\u0634\u062a\u0631\u0627\u06a9 \u067e\u0644\u0627\u0633 \u2014 \u0645\u062a\u0641\u0627\u0648\u062a \u0628\u0627 \u0632\u0646\u062f\u0647 \u0639\u0627\u062f\u06cc)", false, true, 8, null),
    /**
     * Mask 24 is 8 | 16, so both flags end up false here and for every later constant; the key
     * "smart" is what maps back to STANDARD.
     */
    STANDARD("smart", "\u0639\u0627\u062f\u06cc", "\u062a\u0627\u06cc\u067e \u0635\u0648\u062a\u06cc \u0627\u0633\u062a\u0627\u0646\u062f\u0627\u0631\u062f (\u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06cc)", false, false, 24, null),
    TYPING_ASSISTANT("assistant", "\u062f\u0633\u062a\u06cc\u0627\u0631 \u062a\u0627\u06cc\u067e", "\u062f\u0633\u062a\u06cc\u0627\u0631 \u0647\u0648\u0634\u0645\u0646\u062f \u062a\u0627\u06cc\u067e (\u062a\u0648\u0636\u06cc\u062d\u060c \u0648\u06cc\u0631\u0627\u06cc\u0634 \u0648 \u062f\u0633\u062a\u0648\u0631 \u062d\u06cc\u0646 \u0635\u062d\u0628\u062a)", false, false, 24, null),
    LINUX_CMD("linux", "\u0644\u06cc\u0646\u0648\u06a9\u0633", "\u062f\u0633\u062a\u0648\u0631 \u0644\u06cc\u0646\u0648\u06a9\u0633\u06cc \u0648 \u062a\u0631\u0645\u06cc\u0646\u0627\u0644 (CLI)", false, false, 24, null),
    PROMPT_ENGINEER("prompt", "\u067e\u0631\u0627\u0645\u067e\u062a", "\u067e\u0631\u0627\u0645\u067e\u062a\u200c\u0646\u0648\u06cc\u0633\u06cc \u062d\u0631\u0641\u0647\u200c\u0627\u06cc \u0647\u0648\u0634 \u0645\u0635\u0646\u0648\u0639\u06cc", false, false, 24, null),
    FORMAL("formal", "\u0631\u0633\u0645\u06cc", "\u062a\u0628\u062f\u06cc\u0644 \u0645\u062d\u0627\u0648\u0631\u0647 \u0628\u0647 \u0646\u0627\u0645\u0647 \u0631\u0633\u0645\u06cc \u0627\u062f\u0627\u0631\u06cc", false, false, 24, null),
    FUN("fun", "\u0635\u0645\u06cc\u0645\u06cc", "\u0635\u0645\u06cc\u0645\u06cc \u0648 \u0634\u0627\u062f \u0628\u0627 \u0627\u06cc\u0645\u0648\u062c\u06cc \u0648 \u0644\u062d\u0646 \u062c\u0630\u0627\u0628", false, false, 24, null),
    TRANSLATE_EN("translate_en", "\u062a\u0631\u062c\u0645\u0647", "\u062a\u0631\u062c\u0645\u0647 \u062f\u0642\u06cc\u0642 \u0648 \u0637\u0628\u06cc\u0639\u06cc \u0628\u0647 \u0627\u0646\u06af\u0644\u06cc\u0633\u06cc", false, false, 24, null),
    BULLETS("bullets", "\u062e\u0644\u0627\u0635\u0647", "\u0633\u0627\u062e\u062a\u0627\u0631\u062f\u0647\u06cc \u0628\u0647 \u0635\u0648\u0631\u062a \u0628\u0648\u0644\u062a\u200c\u067e\u0648\u06cc\u0646\u062a", false, false, 24, null),
    CUSTOM("custom", "\u062f\u0644\u062e\u0648\u0627\u0647", "\u067e\u0631\u0627\u0645\u067e\u062a \u062f\u0644\u062e\u0648\u0627\u0647 \u0634\u0645\u0627", false, false, 24, null);

    /**
     * Created during class initialization, after every constant above already exists.
     */
    public final static Companion Companion = new Companion(null);
    public static AiVoiceMode fromKey(String key) { return Companion.fromKey(key); }
    private final String key;
    private final boolean isGeminiLiveRealtime;
    private final boolean isLiveStreaming;
    private final String shortLabel;
    private final String fullLabel;

    private AiVoiceMode(String key, String shortLabel, String fullLabel, boolean isLiveStreaming, boolean isGeminiLiveRealtime) {
        this.key = key;
        this.shortLabel = shortLabel;
        this.fullLabel = fullLabel;
        this.isLiveStreaming = isLiveStreaming;
        this.isGeminiLiveRealtime = isGeminiLiveRealtime;
    }

    // Mask bit 8 resets isLiveStreaming and bit 16 resets isGeminiLiveRealtime to false.
    private AiVoiceMode(String key, String shortLabel, String fullLabel, boolean isLiveStreaming, boolean isGeminiLiveRealtime, int defaultsMask, DefaultConstructorMarker marker) {
        // Trace for LIVE: (16 & 8) is 0, so the passed true is kept, while (16 & 16) is 16, so the
        // realtime flag becomes false.
        this(key, shortLabel, fullLabel, (defaultsMask & 8) != 0 ? false : isLiveStreaming, (defaultsMask & 16) != 0 ? false : isGeminiLiveRealtime);
    }

    public static EnumEntries getEntries() {
        return entries;
    }

    public final String getFullLabel() {
        return this.fullLabel;
    }

    public final String getKey() {
        return this.key;
    }

    public final String getShortLabel() {
        return this.shortLabel;
    }

    public final boolean isGeminiLiveRealtime() {
        return this.isGeminiLiveRealtime;
    }

    public final boolean isLiveStreaming() {
        return this.isLiveStreaming;
    }

    /**
     * Built from values(), so the order fromKey checks keys in is the declaration order above.
     */
    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }

        /**
         * Checks the alias first, then returns the first constant whose key equals the argument; a
         * null, empty or unknown key matches nothing and yields STANDARD.
         */
        public final AiVoiceMode fromKey(String key) {
            // The key "live_ai" also selects the live mode.
            if (Intrinsics.areEqual(key, "live_ai")) {
                return AiVoiceMode.LIVE;
            }
            AiVoiceMode next;
            Iterator it = AiVoiceMode.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    next = null;
                    break;
                }
                next = (AiVoiceMode) it.next();
                // Intrinsics.areEqual accepts null, so a null key never matches and never throws
                // here.
                if (Intrinsics.areEqual(next.getKey(), key)) {
                    break;
                }
            }
            // For example, fromKey("linux") returns LINUX_CMD, while fromKey("standard") matches
            // no key and falls back to STANDARD.
            return next == null ? AiVoiceMode.STANDARD : next;
        }
    }
}
