package com.caldefen.keyboard;

import e.k_2;

/**
 * Billing bridge with no store behind it. Billing is always reported unavailable, and purchases
 * always fail with a message pointing to a license code.
 */
final class DirectBillingBridge implements StoreBillingBridge {
    private boolean isInAppBillingSupported;
    private final String storeDisplayName = "Direct";

    @Override
    public void connect(a1.l_2 onReady) {
        b1.h_2.e(onReady, "onReady");
        // Reports at once that billing is not ready, so callers never wait on a store connection.
        onReady.b(Boolean.FALSE);
    }

    @Override
    public void destroy() {
    }

    @Override
    public String getStoreDisplayName() {
        return this.storeDisplayName;
    }

    @Override
    public boolean isInAppBillingSupported() {
        return this.isInAppBillingSupported;
    }

    @Override
    public void launchPurchase(k_2 activity, String sku, boolean isSubscription, String payload, a1.l_2 onSuccess, a1.a_2 onCancel, a1.l_2 onError) {
        b1.h_2.e(activity, "activity");
        b1.h_2.e(sku, "sku");
        b1.h_2.e(payload, "payload");
        b1.h_2.e(onSuccess, "onSuccess");
        b1.h_2.e(onCancel, "onCancel");
        b1.h_2.e(onError, "onError");
        // Always fails. onSuccess and onCancel are never called.
        onError.b("در این نسخه برای فعال‌سازی از کد لایسنس استفاده کنید.");
    }

    @Override
    public void restorePurchases(a1.l_2 onRestored) {
        b1.h_2.e(onRestored, "onRestored");
        onRestored.b(O0.s_2.a);
    }
}
