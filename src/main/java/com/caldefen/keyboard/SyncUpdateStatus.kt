/*
 * Checks connectivity, runs the remote-config sync, refreshes the update banner, then writes a
 * status line.
 */
package com.caldefen.keyboard

internal suspend fun SettingsActivity.syncUpdateStatus(isEn: Boolean) {
        val online = isInternetHealthy()
        val ok = remoteConfig.syncIfDue(licenseManager, online, true)
        refreshUpdateBanner()
        // A required update wins over the sync result; otherwise ok picks the up-to-date text and
        // failure the offline text, each in English or Persian by isEn.
        updateCheckStatus.text = when {
            remoteConfig.isUpdateRequired() -> remoteConfig.getUpdateMessage()
            ok -> if (isEn) "Your app is up to date (v1.2.0)." else "نسخه شما بروز است (v1.2.0)."
            else -> if (isEn) "Could not reach server; offline typing remains active." else "سرور در دسترس نیست؛ تایپ عادی همچنان فعال است."
        }
    }
