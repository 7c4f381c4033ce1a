package com.caldefen.keyboard

/**
 * Forwards the user's plan choice to the license manager's interest submission.
 */
internal suspend fun SettingsActivity.submitPlanInterest(choice: String) {
        licenseManager.submitPlan3Interest(choice)
    }
