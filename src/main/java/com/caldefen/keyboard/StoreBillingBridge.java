package com.caldefen.keyboard;

import a1.Function0;
import a1.Function1;
import e.HostActivity;

/**
 * Store-independent billing contract; results come back through the Function callbacks rather than
 * return values.
 */
public interface StoreBillingBridge {
    void connect(Function1 onStatus);

    boolean isInAppBillingSupported();

    void launchPurchase(HostActivity host, String sku, boolean oneTime, String promoCode,
                       Function1 onToken, Function0 onFeedback, Function1 onBusy);

    void restorePurchases(Function1 onStatus);

    void destroy();

    String getStoreDisplayName();
}
