/*
 * Activates one restored store purchase, preferring the monthly plus product, and refreshes the
 * tier-lock UI.
 */
package com.caldefen.keyboard

import android.widget.Toast

internal suspend fun SettingsActivity.activateRestoredPlan(restored: List<Pair<String, String>>) {
        // Falls back to the first entry; an empty list makes first() throw NoSuchElementException.
        val plus = restored.firstOrNull { it.first == "vkey_plus_monthly" } ?: restored.first()
        val result = licenseManager.activateFromStorePurchase(plus.first, plus.second, "DIRECT")
        refreshTierLockUi()
        if (result is LicenseCheckResult.Valid) Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
    }
