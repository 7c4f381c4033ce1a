/*
 * Lists the two API protocols, GEMINI_NATIVE and OPENAI_COMPATIBLE, and exposes them as an
 * EnumEntries list in declaration order.
 */
package com.caldefen.keyboard;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;

public enum ApiProtocol {
    GEMINI_NATIVE,
    OPENAI_COMPATIBLE;

    private static final EnumEntries entries = EnumEntriesKt.enumEntries(values());

    public static EnumEntries getEntries() {
        return entries;
    }
}
