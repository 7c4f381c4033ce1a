/*
 * Single shared factory for StoreBillingBridge instances.
 */
package com.caldefen.keyboard;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Factory that creates the store billing bridge.
 */
public final class StoreBillingFactory {
    public static final StoreBillingFactory INSTANCE = new StoreBillingFactory();

    private StoreBillingFactory() {}

    /**
     * Each call builds a new DirectBillingBridge; instances are not shared.
     */
    public final StoreBillingBridge create(AppCompatActivity host) {
        return new DirectBillingBridge();
    }
}
