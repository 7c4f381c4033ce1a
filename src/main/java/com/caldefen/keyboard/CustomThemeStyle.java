/*
 * Lists four custom theme styles, each holding a stored key plus Persian and English labels, and
 * maps a stored key back to its style. Lookups go from the static fromKey through
 * Companion.fromKey, which scans values() in declaration order.
 */
package com.caldefen.keyboard;

public enum CustomThemeStyle {
    GRADIENT_KEYS("gradient_keys", "گرادیان روی کلیدها + حاشیه رنگی", "Gradient Keys + Colored Border"),

    GRADIENT_BG_GLASS("gradient_bg_glass", "پس‌زمینه گرادیان + کلید شیشه‌ای", "Gradient Background + Frosted Keys"),

    NEON_BORDER("neon_border", "تیره نئونی + کادر و هاله درخشان", "Neon Dark + Glowing Borders"),

    FANTASY_TRIO("fantasy_trio", "فانتزی سه‌رنگ (پس‌زمینه، کلید، حاشیه)", "Fantasy Trio (Bg + Keys + Border)");

    private final String key;
    private final String labelFa;
    private final String labelEn;

    private static final kotlin.enums.EnumEntries ENTRIES = kotlin.enums.EnumEntriesKt.enumEntries(values());
    public static final Companion Companion = new Companion(null);
    /**
     * Forwards to Companion.fromKey with the same argument, so both entry points give the same
     * result.
     */
    public static CustomThemeStyle fromKey(String key) { return Companion.fromKey(key); }

    CustomThemeStyle(String key, String labelFa, String labelEn) {
        this.key = key;
        this.labelFa = labelFa;
        this.labelEn = labelEn;
    }

    public static kotlin.enums.EnumEntries getEntries() {
        return ENTRIES;
    }

    public final String getKey() { return key; }
    public final String getLabelFa() { return labelFa; }
    public final String getLabelEn() { return labelEn; }

    public static final class Companion {
        private Companion() {
        }

        public Companion(kotlin.jvm.internal.DefaultConstructorMarker marker) {
            this();
        }

        /**
         * Compares with areEqual, so a null key matches nothing rather than throwing; any key not
         * among the four, such as "neon" or null, falls back to GRADIENT_KEYS.
         */
        public final CustomThemeStyle fromKey(String key) {
            for (CustomThemeStyle style : values()) {
                if (kotlin.jvm.internal.Intrinsics.areEqual(style.key, key)) return style;
            }
            return GRADIENT_KEYS;
        }
    }
}
