/*
 * Offers three keyboard height presets, each with a stored key, a Persian display name and a float
 * scale of 0.9, 1.0 or 1.12. fromKey turns a stored key back into a preset and falls back to
 * NORMAL.
 */
package com.caldefen.keyboard;

import java.util.Iterator;

public enum KeyboardHeight {
    COMPACT("compact", "فشرده", 0.9f),
    NORMAL("normal", "استاندارد", 1.0f),
    TALL("tall", "بلند (راحت)", 1.12f);

    private final String key;
    private final String displayName;
    /**
     * Multiplier relative to NORMAL's 1.0: a base size of 200 becomes 180 for COMPACT and 224 for
     * TALL.
     */
    private final float scale;

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    public static KeyboardHeight fromKey(String key) { return Companion.fromKey(key); }

    KeyboardHeight(String key, String displayName, float scale) {
        this.key = key;
        this.displayName = displayName;
        this.scale = scale;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getDisplayName() {
        return this.displayName;
    }

    public final String getKey() {
        return this.key;
    }

    public final float getScale() {
        return this.scale;
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Walks getEntries in declaration order and stops at the first key that matches under
         * areEqual. When nothing matches, including a null key, match stays null and NORMAL is
         * returned, so "huge" yields NORMAL.
         */
        public final KeyboardHeight fromKey(String key) {
            Iterator<KeyboardHeight> it = KeyboardHeight.getEntries().iterator();
            KeyboardHeight match = null;
            while (true) {
                if (!it.hasNext()) {
                    match = null;
                    break;
                } else {
                    KeyboardHeight next = it.next();
                    if (kotlin.jvm.internal.Intrinsics.areEqual(next.getKey(), key)) {
                        match = next;
                        break;
                    }
                }
            }
            return match == null ? KeyboardHeight.NORMAL : match;
        }
    }
}
