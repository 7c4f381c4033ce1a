/*
 * Declares a store billing backend: connect and restorePurchases report through status callbacks,
 * and launchPurchase takes a host, SKU, one-time flag and promo code plus token, feedback and busy
 * callbacks.
 */
package com.caldefen.keyboard;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import androidx.appcompat.app.AppCompatActivity;

public interface StoreBillingBridge {
    void connect(Function1 onStatus);

    boolean isInAppBillingSupported();

    void launchPurchase(AppCompatActivity host, String sku, boolean oneTime, String promoCode,
                       Function1 onToken, Function0 onFeedback, Function1 onBusy);

    void restorePurchases(Function1 onStatus);

    void destroy();

    String getStoreDisplayName();
}
