/*
 * Lists the translation target languages, each carrying a key string, Persian and English labels,
 * short Persian and English tags, and a promptName phrase. fromKey turns a key back into an entry
 * by scanning entries in declaration order and falls back to AUTO_EN_FA when nothing matches, so
 * an unknown or null key never yields null.
 */
package com.caldefen.keyboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import java.util.Iterator;

public enum TranslateTargetLanguage {
    /**
     * First entry and the fallback result of fromKey; it alone names a language pair instead of
     * one language.
     */
    AUTO_EN_FA(
        "auto_en_fa",
        "انگلیسی ↔ فارسی (خودکار)",
        "English <-> Persian (Auto)",
        "En↔Fa",
        "En↔Fa",
        "English or Persian"
    ),
    ENGLISH(
        "en",
        "انگلیسی (English)",
        "English",
        "انگلیسی",
        "EN",
        "natural, idiomatic English"
    ),
    /**
     * Only entry whose promptName asks for half-spaces (ZWNJ) in the output.
     */
    PERSIAN(
        "fa",
        "فارسی (Persian)",
        "Persian (Farsi)",
        "فارسی",
        "FA",
        "fluent, natural Persian (Farsi) with proper half-spaces (ZWNJ)"
    ),
    ARABIC(
        "ar",
        "عربی (\u0627\u0644\u0639\u0631\u0628\u064a\u0629)",
        "Arabic",
        "عربی",
        "AR",
        "natural, idiomatic Modern Standard Arabic"
    ),
    TURKISH(
        "tr",
        "ترکی استانبولی (Türkçe)",
        "Turkish",
        "ترکی",
        "TR",
        "natural, idiomatic Turkish"
    ),
    FRENCH(
        "fr",
        "فرانسوی (Français)",
        "French",
        "فرانسوی",
        "FR",
        "natural, idiomatic French"
    ),
    GERMAN(
        "de",
        "آلمانی (Deutsch)",
        "German",
        "آلمانی",
        "DE",
        "natural, idiomatic German"
    ),
    SPANISH(
        "es",
        "اسپانیایی (Español)",
        "Spanish",
        "اسپانیایی",
        "ES",
        "natural, idiomatic Spanish"
    ),
    ITALIAN(
        "it",
        "ایتالیایی (Italiano)",
        "Italian",
        "ایتالیایی",
        "IT",
        "natural, idiomatic Italian"
    ),
    RUSSIAN(
        "ru",
        "روسی (Русский)",
        "Russian",
        "روسی",
        "RU",
        "natural, idiomatic Russian"
    ),
    CHINESE(
        "zh",
        "چینی (中文)",
        "Chinese (Simplified)",
        "چینی",
        "ZH",
        "natural Simplified Chinese"
    ),
    JAPANESE(
        "ja",
        "ژاپنی (日本語)",
        "Japanese",
        "ژاپنی",
        "JA",
        "natural, polite Japanese"
    ),
    KOREAN(
        "ko",
        "کره\u200cای (한국어)",
        "Korean",
        "کره\u200cای",
        "KO",
        "natural, polite Korean"
    ),
    PORTUGUESE(
        "pt",
        "پرتغالی (Português)",
        "Portuguese",
        "پرتغالی",
        "PT",
        "natural, idiomatic Portuguese"
    ),
    HINDI(
        "hi",
        "هندی (हिन्दी)",
        "Hindi",
        "هندی",
        "HI",
        "natural, idiomatic Hindi"
    ),
    DUTCH(
        "nl",
        "هلندی (Nederlands)",
        "Dutch",
        "هلندی",
        "NL",
        "natural, idiomatic Dutch"
    );

    /**
     * Matched exactly and case-sensitively by fromKey; all keys are distinct, and a duplicate
     * would be unreachable because the scan stops at the first match.
     */
    private final String key;
    private final String labelFa;
    private final String labelEn;
    private final String shortTagFa;
    private final String shortTagEn;

    private final String promptName;

    private TranslateTargetLanguage(
        String key,
        String labelFa,
        String labelEn,
        String shortTagFa,
        String shortTagEn,
        String promptName
    ) {
        this.key = key;
        this.labelFa = labelFa;
        this.labelEn = labelEn;
        this.shortTagFa = shortTagFa;
        this.shortTagEn = shortTagEn;
        this.promptName = promptName;
    }

    public final String getKey() {
        return key;
    }

    public final String getLabelFa() {
        return labelFa;
    }

    public final String getLabelEn() {
        return labelEn;
    }

    public final String getShortTagFa() {
        return shortTagFa;
    }

    public final String getShortTagEn() {
        return shortTagEn;
    }

    public final String getPromptName() {
        return promptName;
    }

    public static final class Companion {
        private Companion() {}

        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Linear scan using Intrinsics.areEqual, which treats two nulls as equal and null against
         * a non-null as unequal; since no entry has a null key, a null argument ends the loop with
         * entry null.
         */
        public final TranslateTargetLanguage fromKey(String key) {
            TranslateTargetLanguage entry;
            Iterator it = TranslateTargetLanguage.getEntries().iterator();
            while (true) {
                if (!it.hasNext()) {
                    // Resetting to null when the iterator runs out keeps the last, non-matching
                    // element from being returned as a hit.
                    entry = null;
                    break;
                }
                entry = (TranslateTargetLanguage) it.next();
                if (Intrinsics.areEqual(entry.getKey(), key)) {
                    break;
                }
            }
            // Example: fromKey("de") returns GERMAN; fromKey("EN") matches nothing because
            // comparison is case-sensitive, and returns AUTO_EN_FA.
            return entry == null ? TranslateTargetLanguage.AUTO_EN_FA : entry;
        }
    }

    /**
     * Built once from values() at class init; getEntries returns this same list each time, in
     * declaration order.
     */
    private static final EnumEntries ENTRIES = EnumEntriesKt.enumEntries(values());
    /**
     * Holds fromKey; the static fromKey below delegates to it.
     */
    public static final Companion Companion = new Companion(null);
    public static TranslateTargetLanguage fromKey(String key) { return Companion.fromKey(key); }

    public static EnumEntries getEntries() {
        return ENTRIES;
    }
}
