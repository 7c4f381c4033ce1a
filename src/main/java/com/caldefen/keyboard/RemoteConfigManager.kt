/*
 * Keeps remote app configuration in a private SharedPreferences file and refreshes it from the
 * license server, at most every four hours unless the sync is forced or an update is already
 * required. syncIfDue fetches the config, stores the minimum version, forced-update flag, message
 * and link, passes new server URLs and any restored license to LicenseManager, and hands the
 * announcement object to applyAnnouncementJson. Failed fetches go through
 * recordServerFailureIfInternetHealthy, which counts them only when an outside probe answers and
 * requires an update after three counted failures spread over twelve hours. The getters and
 * consumePendingKeyboardNotice read only stored values, so they reflect the last sync.
 */
package com.caldefen.keyboard

import android.content.Context
import android.content.SharedPreferences
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

class RemoteConfigManager(context: Context) {
    /**
     * The application context is kept instead of the passed one, so the manager never holds on to
     * an Activity or Service.
     */
    private val appContext = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    companion object {
        private const val PREFS_NAME = "vkey_remote_config"
        private const val KEY_LAST_CHECK_AT = "last_check_at"
        private const val KEY_CONSECUTIVE_FAILS = "consecutive_fails"
        private const val KEY_FIRST_FAIL_AT = "first_fail_at"
        private const val KEY_MIN_SUPPORTED_VER = "min_supported_version"
        private const val KEY_UPDATE_REQUIRED = "update_required"
        private const val KEY_UPDATE_MSG = "update_message"
        private const val KEY_UPDATE_URL = "update_url"
        private const val KEY_ANN_ACTIVE = "ann_active"
        private const val KEY_ANN_ID = "ann_id"
        private const val KEY_ANN_MSG = "ann_msg"
        private const val KEY_ANN_BTN = "ann_btn"
        private const val KEY_ANN_URL = "ann_url"
        private const val KEY_ANN_TITLE = "ann_title"
        private const val KEY_ANN_TOASTED_ID = "ann_toasted_id"
        private const val KEY_ANN_DISMISSED_ID = "ann_dismissed_id"

        private const val DEFAULT_UPDATE_URL = "https://t.me/example_helpdesk"
        // The last-check time is written on success and on counted failures only, so an uncounted
        // failure lets the next call retry at once.
        private const val CHECK_INTERVAL_MS = 4 * 60 * 60 * 1000L // 4 hours
        // Measured from the first counted failure: if the first fails at hour 0 and the third at
        // hour 13, an update is required, but a third failure at hour 5 is not enough.
        private const val SERVER_DEAD_GRACE_MS = 12 * 60 * 60 * 1000L // 12 hours

        internal fun sanitizeAnnouncementUrl(rawUrl: String): String {
            val trimmed = rawUrl.trim()
            val lowered = trimmed.lowercase()
            return if (lowered.startsWith("https://") || lowered.startsWith("http://")) {
                trimmed
            } else {
                ""
            }
        }

        // A blank message yields "" even with a title, a blank title yields the message alone, and
        // otherwise the result is "Title: Message".
        internal fun formatNoticeText(title: String, message: String): String {
            val normalizedTitle = title.trim()
            val normalizedMessage = message.trim()
            return when {
                normalizedMessage.isBlank() -> ""
                normalizedTitle.isBlank() -> normalizedMessage
                else -> "$normalizedTitle: $normalizedMessage"
            }
        }
    }

    /**
     * Both getters fall back to built-in values when nothing is stored or the stored text is
     * blank.
     */
    fun getUpdateMessage(): String = prefs.getString(KEY_UPDATE_MSG, null)?.takeIf { it.isNotBlank() } ?: "نسخه جدید VKey منتشر شده است. لطفاً برای ادامه استفاده از امکانات آنلاین، برنامه را بروزرسانی کنید."
    fun getUpdateUrl(): String = prefs.getString(KEY_UPDATE_URL, null)?.takeIf { it.isNotBlank() } ?: DEFAULT_UPDATE_URL

    /**
     * 7 is the versionCode this build sends in syncIfDue, so a stored minimum of 8 returns true
     * and 7 returns false unless the flag is set by force_update, a 410/426 reply or the failure
     * rule.
     */
    fun isUpdateRequired(): Boolean {
        val serverDead = prefs.getBoolean(KEY_UPDATE_REQUIRED, false)
        val minVer = prefs.getInt(KEY_MIN_SUPPORTED_VER, 1)
        return 7 < minVer || serverDead
    }

    /**
     * Only the flag, message and link change; the stored minimum version is left as it was.
     */
    private fun markUpdateRequired(message: String, url: String) {
        prefs.edit()
            .putBoolean(KEY_UPDATE_REQUIRED, true)
            .putString(KEY_UPDATE_MSG, message)
            .putString(KEY_UPDATE_URL, url)
            .apply()
    }

    /**
     * Requires an active flag, a non-blank id and message, and an id other than the dismissed one,
     * so a new id shows again after an earlier dismissal.
     */
    val hasActiveAnnouncement: Boolean
        get() {
            val active = prefs.getBoolean(KEY_ANN_ACTIVE, false)
            val id = getAnnouncementId()
            val msg = getAnnouncementMessage()
            val dismissedId = prefs.getString(KEY_ANN_DISMISSED_ID, "")?.trim().orEmpty()
            return active && id.isNotBlank() && msg.isNotBlank() && dismissedId != id
        }

    fun getAnnouncementId(): String = prefs.getString(KEY_ANN_ID, "")?.trim().orEmpty()
    fun getAnnouncementTitle(): String = prefs.getString(KEY_ANN_TITLE, "")?.trim().orEmpty()
    fun getAnnouncementMessage(): String = prefs.getString(KEY_ANN_MSG, "")?.trim().orEmpty()
    fun getAnnouncementButtonText(): String = prefs.getString(KEY_ANN_BTN, "")?.trim().orEmpty()
    fun getAnnouncementUrl(): String = prefs.getString(KEY_ANN_URL, "")?.trim().orEmpty()

    /**
     * Yields text at most once per announcement id: the first call records the id as toasted, and
     * later calls return null until the id changes. The text is never empty, since an active
     * announcement has a non-blank message.
     */
    fun consumePendingKeyboardNotice(): String? {
        if (!hasActiveAnnouncement) return null

        val id = getAnnouncementId()
        val lastToasted = prefs.getString(KEY_ANN_TOASTED_ID, "")?.trim().orEmpty()
        if (lastToasted == id) return null

        prefs.edit().putString(KEY_ANN_TOASTED_ID, id).apply()
        return formatNoticeText(getAnnouncementTitle(), getAnnouncementMessage())
    }

    /**
     * A blank id is ignored so it cannot overwrite the recorded dismissal.
     */
    fun dismissAnnouncement() {
        val id = getAnnouncementId()
        if (id.isNotBlank()) {
            prefs.edit().putString(KEY_ANN_DISMISSED_ID, id).apply()
        }
    }

    /**
     * When no probe answers, the failure is blamed on the device's own connection and nothing is
     * counted.
     */
    private fun recordServerFailureIfInternetHealthy(now: Long) {
        if (!checkNeutralInternet()) {
            return
        }

        val fails = prefs.getInt(KEY_CONSECUTIVE_FAILS, 0) + 1
        var firstFail = prefs.getLong(KEY_FIRST_FAIL_AT, 0L)
        // A stored 0 means no failure streak is running; a successful sync resets it to 0.
        if (firstFail == 0L) firstFail = now

        prefs.edit()
            .putLong(KEY_LAST_CHECK_AT, now)
            .putInt(KEY_CONSECUTIVE_FAILS, fails)
            .putLong(KEY_FIRST_FAIL_AT, firstFail)
            .apply()

        if (fails >= 3 && (now - firstFail) >= SERVER_DEAD_GRACE_MS) {
            markUpdateRequired(
                "سرور نسخه فعلی تغییر کرده است. لطفاً برای اتصال به سرور جدید، برنامه را بروزرسانی کنید.",
                DEFAULT_UPDATE_URL
            )
        }
    }

    /**
     * Probes are tried in order with 2.5 s timeouts and redirects off; the first 2xx or 3xx reply
     * returns true, and an exception just moves on to the next target.
     */
    private fun checkNeutralInternet(): Boolean {
        val neutralTargets = listOf(
            "https://cp.cloudflare.com/generate_204",
            "https://www.aparat.com/robots.txt",
            "https://www.google.com/generate_204"
        )
        for (target in neutralTargets) {
            var conn: HttpURLConnection? = null
            try {
                conn = URL(target).openConnection() as HttpURLConnection
                conn.requestMethod = "GET"
                conn.connectTimeout = 2500
                conn.readTimeout = 2500
                conn.instanceFollowRedirects = false
                val code = conn.responseCode
                if (code in 200..399) return true
            } catch (_: Exception) {
            } finally {
                conn?.disconnect()
            }
        }
        return false
    }

    /**
     * Returns false without touching stored state when the caller reports no internet, and true
     * both when the check is skipped as recent and when it succeeds.
     */
    suspend fun syncIfDue(licenseManager: LicenseManager, isInternetUp: Boolean, force: Boolean = false): Boolean = withContext(Dispatchers.IO) {
        if (!isInternetUp) return@withContext false
        
        val now = System.currentTimeMillis()
        val lastCheck = prefs.getLong(KEY_LAST_CHECK_AT, 0L)
        
        // Always sync if update required or force-synced
        if (!force && !isUpdateRequired() && now - lastCheck < CHECK_INTERVAL_MS) {
            return@withContext true
        }

        // The trailing slash is trimmed so joining the path never yields a double slash.
        val base = licenseManager.getLicenseServerUrl().trimEnd('/')
        val url = "$base/v1/app/config?versionCode=7&platform=android&store=DIRECT&device_id=${licenseManager.getDeviceFingerprint()}"
        
        var conn: HttpURLConnection? = null
        try {
            conn = (URL(url).openConnection() as HttpURLConnection).apply {
                requestMethod = "GET"
                connectTimeout = 4000 
                readTimeout = 4000   
            }
            
            val code = conn.responseCode
            // These codes require an update directly, without counting a failure; since the
            // last-check time is not written, later calls keep requesting the config.
            if (code == 410 || code == 426) {
                markUpdateRequired("نسخه فعلی منقضی شده است. لطفاً نسخه جدید VKey را نصب کنید.", DEFAULT_UPDATE_URL)
                return@withContext false
            }

            if (code !in 200..299) {
                recordServerFailureIfInternetHealthy(now)
                return@withContext false
            }

            // A missing body parses as "{}", so every field takes its default: minimum 1, no
            // forced update, no announcement.
            val body = conn.inputStream?.bufferedReader()?.use { it.readText() } ?: "{}"
            val json = JSONObject(body)
            val minVer = json.optInt("min_supported_version_code", 1)
            val forceUpdate = json.optBoolean("force_update", false)
            val updateMessage = json.optString("update_message", "")
            val updateUrl = json.optString("update_url", "")
            val liveApiUrl = json.optString("api_server_url", "").trim().trimEnd('/')
            // Only absolute http(s) URLs replace the stored server addresses; a blank or other
            // value keeps the current one.
            if (liveApiUrl.startsWith("https://") || liveApiUrl.startsWith("http://")) {
                licenseManager.setLicenseServerUrl(liveApiUrl)
            }
            val liveProxyBaseUrl = json.optString("proxy_base_url", "").trim().trimEnd('/')
            if (liveProxyBaseUrl.startsWith("https://") || liveProxyBaseUrl.startsWith("http://")) {
                licenseManager.updateProxyServerUrl(liveProxyBaseUrl)
            }
            
            // Check if server sent restored info in the config response
            val restoredJson = json.optJSONObject("restored_license")
            if (restoredJson != null) {
                licenseManager.applyRestoredLicense(restoredJson)
            }
            // A missing announcement object switches off the stored announcement.
            applyAnnouncementJson(json.optJSONObject("announcement"))

            // A successful sync clears the failure streak and recomputes the required flag from
            // the reply alone, so a flag set earlier by failures or a 410/426 is cleared.
            val editor = prefs.edit()
                .putLong(KEY_LAST_CHECK_AT, now)
                .putInt(KEY_CONSECUTIVE_FAILS, 0)
                .putLong(KEY_FIRST_FAIL_AT, 0L)
                .putInt(KEY_MIN_SUPPORTED_VER, minVer)
                .putBoolean(KEY_UPDATE_REQUIRED, forceUpdate || 7 < minVer)
            
            // A blank message or link keeps the previously stored one instead of erasing it.
            if (updateMessage.isNotBlank()) editor.putString(KEY_UPDATE_MSG, updateMessage)
            if (updateUrl.isNotBlank()) editor.putString(KEY_UPDATE_URL, updateUrl)
            editor.apply()

            true
        } catch (_: Exception) {
            recordServerFailureIfInternetHealthy(now)
            false
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * A null object only clears the active flag; a present object overwrites every field. The
     * toasted and dismissed ids are kept, so an announcement that keeps its id stays dismissed and
     * is not shown again.
     */
    internal fun applyAnnouncementJson(json: JSONObject?) {
        if (json == null) {
            prefs.edit().putBoolean(KEY_ANN_ACTIVE, false).apply()
            return
        }

        val active = json.optBoolean("active", false)
        val id = json.optString("id", "").trim()
        val title = json.optString("title", "").trim()
        val message = json.optString("message", "").trim()
        val buttonText = json.optString("button_text", "").trim()
        val url = sanitizeAnnouncementUrl(json.optString("url", ""))

        prefs.edit()
            .putBoolean(KEY_ANN_ACTIVE, active)
            .putString(KEY_ANN_ID, id)
            .putString(KEY_ANN_TITLE, title)
            .putString(KEY_ANN_MSG, message)
            .putString(KEY_ANN_BTN, buttonText)
            .putString(KEY_ANN_URL, url)
            .apply()
    }
}
