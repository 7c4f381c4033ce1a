/*
 * Defines five keyboard color themes, each holding a stable key, a Persian display name, fourteen
 * colors parsed with android.graphics.Color.parseColor when the enum initializes, and a light
 * flag. fromKey scans the entries in declaration order for an exact key match and falls back to
 * DARK_SLATE, so callers never get null. Four entries go through the default-argument constructor
 * with mask 65536, which forces isLight to false. LIGHT_CLEAN calls the full constructor with
 * true. The getters only return the stored values.
 */
package com.caldefen.keyboard;

import android.graphics.Color;

import java.util.Iterator;

import kotlin.enums.EnumEntries;
import kotlin.enums.EnumEntriesKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public enum KeyboardTheme {
  /**
   * Arguments follow the constructor order: key, display name, then background, toolbar, strip,
   * panel surface, key, special key, pressed key, key text, accent, soft accent, pill background,
   * pill text, border and muted text colors. The trailing 65536 and null select the
   * default-argument constructor.
   */
  DARK_SLATE(
      "dark_slate",
      "آبی تیره (پیش‌فرض)",
      Color.parseColor("#101521"),
      Color.parseColor("#192235"),
      Color.parseColor("#202B40"),
      Color.parseColor("#182237"),
      Color.parseColor("#29364D"),
      Color.parseColor("#202C41"),
      Color.parseColor("#465A7A"),
      Color.parseColor("#F4F6FF"),
      Color.parseColor("#7185FF"),
      Color.parseColor("#2D3C63"),
      Color.parseColor("#243047"),
      Color.parseColor("#E3ECFF"),
      Color.parseColor("#475D85"),
      Color.parseColor("#B0B8C4"),
      false,
      65536,
      null
  ),
  /**
   * Same argument layout as DARK_SLATE; the 65536 mask again makes isLight false.
   */
  AMOLED_BLACK(
      "amoled_black",
      "مشکی خالص (AMOLED)",
      Color.parseColor("#000000"),
      Color.parseColor("#0C0F14"),
      Color.parseColor("#12161E"),
      Color.parseColor("#11151C"),
      Color.parseColor("#1B2029"),
      Color.parseColor("#11151C"),
      Color.parseColor("#313A4A"),
      Color.parseColor("#F5F7FA"),
      Color.parseColor("#637BFF"),
      Color.parseColor("#222B45"),
      Color.parseColor("#1A202B"),
      Color.parseColor("#E5EAFF"),
      Color.parseColor("#2F384A"),
      Color.parseColor("#9BA5B5"),
      false,
      65536,
      null
  ),
  /**
   * Same layout and mask as the dark entries, so isLight ends up false.
   */
  OCEAN_BLUE(
      "ocean_blue",
      "اقیانوس آرام",
      Color.parseColor("#0B1926"),
      Color.parseColor("#102437"),
      Color.parseColor("#142C44"),
      Color.parseColor("#12283E"),
      Color.parseColor("#1B3B58"),
      Color.parseColor("#132A40"),
      Color.parseColor("#2C5C87"),
      Color.parseColor("#ECF6FF"),
      Color.parseColor("#38BDF8"),
      Color.parseColor("#1A4366"),
      Color.parseColor("#17344E"),
      Color.parseColor("#DFF2FF"),
      Color.parseColor("#2E5B82"),
      Color.parseColor("#9AC2DC"),
      false,
      65536,
      null
  ),
  /**
   * Only entry passing exactly seventeen arguments, so it binds to the full constructor directly
   * and is the only theme with isLight true.
   */
  LIGHT_CLEAN(
      "light_clean",
      "روشن مینیمال",
      Color.parseColor("#ECEFF5"),
      Color.parseColor("#E1E6F0"),
      Color.parseColor("#E7ECF5"),
      Color.parseColor("#F7F9FC"),
      Color.parseColor("#FFFFFF"),
      Color.parseColor("#D6DEEB"),
      Color.parseColor("#C2CCDF"),
      Color.parseColor("#1B2434"),
      Color.parseColor("#526FCB"),
      Color.parseColor("#DCE3FA"),
      Color.parseColor("#E8EDF8"),
      Color.parseColor("#23304A"),
      Color.parseColor("#C5D0E3"),
      Color.parseColor("#5A667E"),
      true
  ),
  /**
   * Fixed colors like the other entries; its key resolves through fromKey the same way, and the
   * mask leaves isLight false.
   */
  CUSTOM(
      "custom",
      "تم اختصاصی / گرادیان و نئونی 🎨",
      Color.parseColor("#0D0B1A"),
      Color.parseColor("#141028"),
      Color.parseColor("#181330"),
      Color.parseColor("#16122B"),
      Color.parseColor("#211A3D"),
      Color.parseColor("#181230"),
      Color.parseColor("#3B2B6E"),
      Color.parseColor("#FFFFFF"),
      Color.parseColor("#FF4D9D"),
      Color.parseColor("#2B1C47"),
      Color.parseColor("#231942"),
      Color.parseColor("#FFE8F5"),
      Color.parseColor("#00F5D4"),
      Color.parseColor("#C4B5E3"),
      false,
      65536,
      null
  );

  /**
   * Built once from values(), so fromKey iterates the themes in declaration order.
   */
  private static final EnumEntries<KeyboardTheme> ENTRIES = EnumEntriesKt.enumEntries(values());

  public static final Companion Companion = new Companion(null);
  /**
   * Forwarder so Java callers can write KeyboardTheme.fromKey(...) without going through
   * Companion.
   */
  public static KeyboardTheme fromKey(String key) { return Companion.fromKey(key); }

  private final int accentColor;

  private final int accentSoftColor;

  private final int bgColor;

  private final int borderColor;

  private final String displayName;

  /**
   * Keys are distinct across entries, so the first match in fromKey is the only match.
   */
  private final String key;

  private final int keyBgColor;

  private final int keyPressedColor;

  private final int keySpecialBgColor;

  private final int keyTextColor;

  private final int mutedTextColor;

  private final int panelSurfaceColor;

  private final int pillBgColor;

  private final int pillTextColor;

  private final int stripBgColor;

  private final int toolbarBgColor;

  /**
   * Set only through the constructors; the mask path always stores false.
   */
  private final boolean isLight;

  public static final class Companion {
    private Companion() {
    }

    public Companion(DefaultConstructorMarker marker) {
      this();
    }

    /**
     * Comparison is exact and case-sensitive: "ocean_blue" returns OCEAN_BLUE, while "Ocean_Blue",
     * null or an unknown key returns DARK_SLATE.
     */
    public final KeyboardTheme fromKey(String key) {
      KeyboardTheme next;
      Iterator<KeyboardTheme> it = KeyboardTheme.getEntries().iterator();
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
      return next == null ? KeyboardTheme.DARK_SLATE : next;
    }
  }

  /**
   * Stores every argument unchanged. All fourteen colors are plain ints, so the entries' argument
   * order must match this parameter order. Swapping two colors would still compile and only show
   * up as wrong colors.
   */
  private KeyboardTheme(String key, String displayName, int bgColor, int toolbarBgColor, int stripBgColor, int panelSurfaceColor, int keyBgColor, int keySpecialBgColor, int keyPressedColor, int keyTextColor, int accentColor, int accentSoftColor, int pillBgColor, int pillTextColor, int borderColor, int mutedTextColor, boolean isLight) {
    this.key = key;
    this.displayName = displayName;
    this.bgColor = bgColor;
    this.toolbarBgColor = toolbarBgColor;
    this.stripBgColor = stripBgColor;
    this.panelSurfaceColor = panelSurfaceColor;
    this.keyBgColor = keyBgColor;
    this.keySpecialBgColor = keySpecialBgColor;
    this.keyPressedColor = keyPressedColor;
    this.keyTextColor = keyTextColor;
    this.accentColor = accentColor;
    this.accentSoftColor = accentSoftColor;
    this.pillBgColor = pillBgColor;
    this.pillTextColor = pillTextColor;
    this.borderColor = borderColor;
    this.mutedTextColor = mutedTextColor;
    this.isLight = isLight;
  }

  // Default-argument form: when bit 0x10000 of the mask is set, isLight falls back to false.
  private KeyboardTheme(String key, String displayName, int bgColor, int toolbarBgColor, int stripBgColor, int panelSurfaceColor, int keyBgColor, int keySpecialBgColor, int keyPressedColor, int keyTextColor, int accentColor, int accentSoftColor, int pillBgColor, int pillTextColor, int borderColor, int mutedTextColor, boolean isLight, int mask, DefaultConstructorMarker marker) {
    // Worked case: 65536 & 0x10000 is 0x10000, which is nonzero, so false is used whatever isLight
    // was passed. A mask of 0 would keep the passed value. The marker argument is never read.
    this(key, displayName, bgColor, toolbarBgColor, stripBgColor, panelSurfaceColor, keyBgColor, keySpecialBgColor, keyPressedColor, keyTextColor, accentColor, accentSoftColor, pillBgColor, pillTextColor, borderColor, mutedTextColor, (mask & 0x10000) != 0 ? false : isLight);
  }

  public static EnumEntries<KeyboardTheme> getEntries() {
    return ENTRIES;
  }

  public final int getAccentColor() {
    return this.accentColor;
  }

  public final int getAccentSoftColor() {
    return this.accentSoftColor;
  }

  public final int getBgColor() {
    return this.bgColor;
  }

  public final int getBorderColor() {
    return this.borderColor;
  }

  public final String getDisplayName() {
    return this.displayName;
  }

  public final String getKey() {
    return this.key;
  }

  public final int getKeyBgColor() {
    return this.keyBgColor;
  }

  public final int getKeyPressedColor() {
    return this.keyPressedColor;
  }

  public final int getKeySpecialBgColor() {
    return this.keySpecialBgColor;
  }

  public final int getKeyTextColor() {
    return this.keyTextColor;
  }

  public final int getMutedTextColor() {
    return this.mutedTextColor;
  }

  public final int getPanelSurfaceColor() {
    return this.panelSurfaceColor;
  }

  public final int getPillBgColor() {
    return this.pillBgColor;
  }

  public final int getPillTextColor() {
    return this.pillTextColor;
  }

  public final int getStripBgColor() {
    return this.stripBgColor;
  }

  public final int getToolbarBgColor() {
    return this.toolbarBgColor;
  }

  /**
   * True only for LIGHT_CLEAN, since every other entry passes the mask that forces false.
   */
  public final boolean isLight() {
    return this.isLight;
  }
}
