/*
 * Activates the lifetime product from a store purchase token, refreshes the tier-lock UI, then
 * shows a status message.
 */
package com.caldefen.keyboard

import android.widget.TextView

internal suspend fun SettingsActivity.activateLifetimeFromStore(token: String, storeStatus: TextView) {
        val result = licenseManager.activateFromStorePurchase("vkey_pro_lifetime", token, "DIRECT")
        refreshTierLockUi()
        // Any result that is not Valid shows the fixed Persian text instead.
        storeStatus.text = (result as? LicenseCheckResult.Valid)?.message ?: "فعال\u200cسازی انجام شد."
    }
