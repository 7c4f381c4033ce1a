/*
 * Models a license check outcome as either a valid plan or an invalid result, each with a message.
 */
package com.caldefen.keyboard

/**
 * Sealed, so a when expression over results is exhaustive with just Valid and Invalid branches.
 */
sealed class LicenseCheckResult {
    data class Valid(
        val tier: PlanTier,
        val expiresAtMs: Long,
        val proxyBaseUrl: String?,
        val message: String,
    ) : LicenseCheckResult()

    data class Invalid(
        val message: String,
    ) : LicenseCheckResult()
}
