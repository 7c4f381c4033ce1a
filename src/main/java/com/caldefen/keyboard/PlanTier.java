package com.caldefen.keyboard;

/** Subscription plan tiers with their stored key, Persian title and badge text. */
public enum PlanTier {
  /**
   * Keys are the stored values that fromKey matches exactly, so renaming one makes saved values
   * resolve to FREE.
   */
  FREE("free", "رایگان (تایپ عادی + زنده معمولی)", "FREE"),
  PRO("pro", "حرفه‌ای Pro (سرویس‌های ثالث و Base URL)", "PRO"),
  PLUS_PROXY("plus_proxy", "اشتراک پلاس ضدتحریم (سرور اختصاصی VKey + AI)", "PLUS");

  private final String key;
  private final String titleFa;

  private final String badge;

  PlanTier(
      String key,
      String titleFa,
      String badge) {
    this.key = key;
    this.titleFa = titleFa;
    this.badge = badge;
  }

  public String getKey() {
    return key;
  }

  public String getTitleFa() {
    return titleFa;
  }

  public String getBadge() {
    return badge;
  }

  /** Returns the tier with the given key, or {@link #FREE} when none matches. */
  public static PlanTier fromKey(String rawKey) {
    for (PlanTier t : values()) {
      // Calling equals on the constant key makes a null rawKey fall through to FREE.
      if (t.getKey().equals(rawKey)) return t;
    }
    return FREE;
  }
}
