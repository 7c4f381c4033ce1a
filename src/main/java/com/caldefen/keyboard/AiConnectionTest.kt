/*
 * Tests the configured AI connection and shows the outcome on the settings screen. The provider
 * and base URL go through licenseManager's resolvers, while the model id and API key are taken
 * directly from prefs. A success can trigger failover in prefs, which then updates the model
 * field. The tier lock UI is always refreshed before the result label is written.
 */
package com.caldefen.keyboard

import android.widget.Toast

internal suspend fun SettingsActivity.runAiConnectionTest(isEn: Boolean) {
        val effectiveModelId = prefs.getModelId()
        // The provider is resolved first because the base URL resolver takes the resolved
        // provider, not the raw preference.
        val effectiveProvider = licenseManager.resolveEffectiveProvider(prefs.getApiProvider())
        val effectiveBaseUrl = licenseManager.resolveEffectiveBaseUrl(
            effectiveProvider,
            prefs.getBaseUrl(),
        )
        val effectiveApiKey = prefs.getApiKey()
        val proxyAuth = licenseManager.resolveProxyAuthHeader()

        val result = AiApiClient.testConnectionBody(
            effectiveApiKey,
            effectiveProvider,
            effectiveModelId,
            effectiveBaseUrl,
            proxyAuth,
        )

        // اگر fallback رخ داده، مدل جدید رو تو UI هم ست کن
        if (result is TranscriptionResult.Success) {
            // A non-blank message is the signal to copy prefs.modelId back into modelInput and
            // show a toast; a null or blank message leaves the field alone.
            val autoMsg = prefs.applyAutoFailoverIfNeeded(result, effectiveModelId)
            if (autoMsg != null && autoMsg.isNotBlank()) {
                modelInput.setText(prefs.getModelId())
                Toast.makeText(this, autoMsg, Toast.LENGTH_LONG).show()
            }
        }
        // بعد از تست/failover سطح ابزار ممکنه آپگرید یا افت کنه؛ قفل UI رو دوباره حساب کن.
        refreshTierLockUi()

        // نمایش نتیجه تست به کاربر
        val message = when (result) {
            is TranscriptionResult.Success -> {
                // For example, a failover from one model to another adds a warning line naming
                // both models and the reason. Without a failover, extra is empty and the message
                // is just the status line and result.text.
                val extra = if (result.didFailover) {
                    "\n⚠️ جایگزینی خودکار از ${result.requestedModel} به ${result.effectiveModel} (${result.failoverReason})"
                } else {
                    ""
                }
                if (isEn) {
                    "Connected\n${result.text}$extra"
                } else {
                    "اتصال برقرار است\n${result.text}$extra"
                }
            }
            is TranscriptionResult.Error -> {
                if (isEn) {
                    "Connection error\n${result.message}"
                } else {
                    "خطا در اتصال\n${result.message}"
                }
            }
        }
        testResultLabel.text = message
        // Green means success and red means error; the license label uses the same two colors.
        testResultLabel.setTextColor(if (result is TranscriptionResult.Success) SettingsActivity.SUCCESS else SettingsActivity.ERROR)
    }
