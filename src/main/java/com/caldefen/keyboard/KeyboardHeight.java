package com.caldefen.keyboard;

import java.util.Iterator;

/**
 * Height presets. key is the value matched when reading a choice back. scale is relative to
 * NORMAL's 1.0: COMPACT is 10% below it and TALL is 12% above.
 */
public enum KeyboardHeight {
    COMPACT("compact", "فشرده", 0.9f),
    NORMAL("normal", "استاندارد", 1.0f),
    TALL("tall", "بلند (راحت)", 1.12f);

    private final String key;
    private final String displayName;
    private final float scale;

    private static final U0.a_2 ENTRIES = O0.v_2.q(values());
    public static final Companion Companion = new Companion(null);

    KeyboardHeight(String key, String displayName, float scale) {
        this.key = key;
        this.displayName = displayName;
        this.scale = scale;
    }

    public static U0.a_2 getEntries() {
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

        public Companion(b1.e_2 marker) {
            this();
        }

        /**
         * Returns the first entry whose key matches. Any unrecognised key gives NORMAL, not the
         * first entry, and never an error.
         */
        public final KeyboardHeight fromKey(String key) {
            Iterator<KeyboardHeight> it = KeyboardHeight.getEntries().iterator();
            Object obj = null;
            while (true) {
                if (!it.hasNext()) {
                    obj = null;
                    break;
                } else {
                    Object next = it.next();
                    if (b1.h_2.a(((KeyboardHeight) next).getKey(), key)) {
                        obj = next;
                        break;
                    }
                }
            }
            KeyboardHeight item = (KeyboardHeight) obj;
            return item == null ? KeyboardHeight.NORMAL : item;
        }
    }
}
