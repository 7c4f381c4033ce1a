/*
 * Implements StoreBillingBridge with no store behind it: connect reports false, no purchase is
 * ever started, and restore yields an empty list, each delivered through the callbacks on the
 * calling thread. No field changes after construction, so isInAppBillingSupported always returns
 * false.
 */
package com.caldefen.keyboard;

import androidx.appcompat.app.AppCompatActivity;

final class DirectBillingBridge implements StoreBillingBridge {
    private boolean isInAppBillingSupported;
    private final String storeDisplayName = "Direct";

    @Override
    public void connect(kotlin.jvm.functions.Function1 onReady) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onReady, "onReady");
        // The callback runs before connect returns, so code placed after the connect call runs
        // after onReady, not before it.
        onReady.invoke(Boolean.FALSE);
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
    public void launchPurchase(AppCompatActivity activity, String sku, boolean isSubscription, String payload, kotlin.jvm.functions.Function1 onSuccess, kotlin.jvm.functions.Function0 onCancel, kotlin.jvm.functions.Function1 onError) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(activity, "activity");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(sku, "sku");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(payload, "payload");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onSuccess, "onSuccess");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onCancel, "onCancel");
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onError, "onError");
        // Every argument except the primitive isSubscription is null-checked first, then onError
        // gets a fixed message; onSuccess and onCancel are never called.
        onError.invoke("در این نسخه برای فعال‌سازی از کد لایسنس استفاده کنید.");
    }

    @Override
    public void restorePurchases(kotlin.jvm.functions.Function1 onRestored) {
        kotlin.jvm.internal.Intrinsics.checkNotNullParameter(onRestored, "onRestored");
        // Passes an empty list rather than null, so callers can iterate it directly.
        onRestored.invoke(kotlin.collections.CollectionsKt.emptyList());
    }
}
