package com.caldefen.keyboard;

/**
 * Kinds of key a layout can contain. The constants carry no data of their own.
 */
public enum KeyType {
    CHAR,
    SHIFT,
    BACKSPACE,
    SYMBOLS,
    LANG,
    SPACE,
    ENTER,
    ZWNJ,
    UNICODE_PAGE,
    NUMERIC_PAGE,
    EMOJI,
    COMMA_EMOJI,
    CURSOR,
    SPACER;

    private static final U0.a_2 ENTRIES = O0.v_2.q(values());

    public static U0.a_2 getEntries() {
        return ENTRIES;
    }
}
