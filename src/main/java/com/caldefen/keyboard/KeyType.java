/*
 * Names the fourteen kinds of key a keyboard layout can hold; getEntries returns one cached
 * EnumEntries list in declaration order.
 */
package com.caldefen.keyboard;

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

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }
}
