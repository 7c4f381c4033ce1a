/*
 * Activates the monthly plus product from a store purchase token, refreshes the tier-lock UI, then
 * shows a status message.
 */
package com.caldefen.keyboard

import android.widget.TextView

internal suspend fun SettingsActivity.activateMonthlyFromStore(token: String, storeStatus: TextView) {
        val result = licenseManager.activateFromStorePurchase("vkey_plus_monthly", token, "DIRECT")
        refreshTierLockUi()
        // Any result that is not Valid shows the fixed Persian text instead.
        storeStatus.text = (result as? LicenseCheckResult.Valid)?.message ?: "اشتراک پلاس فعال شد."
    }
