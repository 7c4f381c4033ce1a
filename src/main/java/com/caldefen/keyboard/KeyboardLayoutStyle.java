/*
 * Maps keyboard identifiers onto three layout styles, each with a stable key and Persian and
 * English labels. fromKey scans the entries in declaration order to turn a stored key back into a
 * style and never returns null. detectFromImeId lowercases an input-method id and tests substrings
 * in a fixed priority, returning null when nothing matches. The enum's static methods forward to
 * the stateless Companion.
 */
package com.caldefen.keyboard;

import java.util.Iterator;
import java.util.Locale;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public enum KeyboardLayoutStyle {
  GBOARD("gboard", "گوگل (Gboard — پیش‌فرض)", "Google (Gboard)"),
  SAMSUNG("samsung", "سامسونگ (Samsung Keyboard)", "Samsung Keyboard"),
  SWIFTKEY("swiftkey", "مایکروسافت (SwiftKey)", "Microsoft SwiftKey");

  private static final EnumEntries<KeyboardLayoutStyle> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static final Companion Companion = new Companion(null);
  public static KeyboardLayoutStyle detectFromImeId(String imeId) { return Companion.detectFromImeId(imeId); }
  public static KeyboardLayoutStyle fromKey(String key) { return Companion.fromKey(key); }

  private final String key;

  private final String labelEn;

  private final String labelFa;

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    // Guesses the layout style from the package/service id of an input method.
    public final KeyboardLayoutStyle detectFromImeId(String imeId) {
      String lowerId;
      if (imeId != null) {
        // Locale.ROOT keeps lowercasing independent of the device locale, so a Turkish locale
        // cannot turn "I" into a dotless i and break the substring checks.
        lowerId = imeId.toLowerCase(Locale.ROOT);
        Intrinsics.checkNotNullExpressionValue(lowerId, "toLowerCase(...)");
      } else {
        lowerId = null;
      }
      // Null becomes an empty string so the blank check returns null for both null and
      // whitespace-only ids.
      if (lowerId == null) {
        lowerId = "";
      }
      if (StringsKt.isBlank(lowerId)) {
        return null;
      }
      // Samsung markers are tested first, then SwiftKey, then Gboard, so an id with two vendors'
      // markers takes the earlier one; "com.touchtype.swiftkey" gives SWIFTKEY and
      // "com.google.android.inputmethod.latin" gives GBOARD.
      return StringsKt.contains(lowerId, "honeyboard", false) || StringsKt.contains(lowerId, "sec.android.inputmethod", false) || StringsKt.contains(lowerId, "samsung", false) ? KeyboardLayoutStyle.SAMSUNG : StringsKt.contains(lowerId, "swiftkey", false) || StringsKt.contains(lowerId, "touchtype", false) ? KeyboardLayoutStyle.SWIFTKEY : (StringsKt.contains(lowerId, "inputmethod.latin", false) || StringsKt.contains(lowerId, "gboard", false)) ? KeyboardLayoutStyle.GBOARD : null;
    }

    public final KeyboardLayoutStyle fromKey(String key) {
      KeyboardLayoutStyle next;
      Iterator<KeyboardLayoutStyle> it = KeyboardLayoutStyle.getEntries().iterator();
      while (true) {
        if (!it.hasNext()) {
          next = null;
          break;
        }
        next = it.next();
        if (Intrinsics.areEqual(next.getKey(), key)) {
          break;
        }
      }
      // Matching is exact and case-sensitive, so null, "Samsung" or any unknown key falls back to
      // GBOARD.
      return next == null ? KeyboardLayoutStyle.GBOARD : next;
    }
  }

  private KeyboardLayoutStyle(String key, String labelFa, String labelEn) {
    this.key = key;
    this.labelFa = labelFa;
    this.labelEn = labelEn;
  }

  public static EnumEntries<KeyboardLayoutStyle> getEntries() {
    return ENTRIES;
  }

  public final String getKey() {
    return this.key;
  }

  public final String getLabelEn() {
    return this.labelEn;
  }

  public final String getLabelFa() {
    return this.labelFa;
  }
}
