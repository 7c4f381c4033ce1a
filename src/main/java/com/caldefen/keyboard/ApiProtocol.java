package com.caldefen.keyboard;

import U0.a_2;
import O0.v_2;

public enum ApiProtocol {
    GEMINI_NATIVE,
    OPENAI_COMPATIBLE;

    /**
     * The entries list is built once, from values(), when the enum loads.
     */
    private static final a_2 entries = v_2.q(values());

    public static a_2 getEntries() {
        return entries;
    }
}
