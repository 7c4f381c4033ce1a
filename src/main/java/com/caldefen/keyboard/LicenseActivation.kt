/*
 * Checks a license code with licenseManager and shows its message in the given label, green for
 * valid and red for invalid.
 */
package com.caldefen.keyboard

import android.widget.TextView

internal suspend fun SettingsActivity.verifyAndActivateLicense(code: String, licenseResultLabel: TextView) {
        when (val result = licenseManager.verifyAndActivate(code)) {
            is LicenseCheckResult.Valid -> {
                licenseResultLabel.text = result.message
                licenseResultLabel.setTextColor(0xFF1F9169.toInt())
                refreshTierLockUi() // به‌روزرسانی قفل‌های UI بعد از فعال‌شدن لایسنس
            }
            is LicenseCheckResult.Invalid -> {
                licenseResultLabel.text = result.message
                // An invalid code only changes the label; the tier lock UI is refreshed only after
                // a successful activation.
                licenseResultLabel.setTextColor(0xFFC24141.toInt())
            }
        }
    }
