/*
 * Keeps a keyboard app's license state in private SharedPreferences and turns it into feature
 * decisions: which plan tier is active, which AI provider and base URL a request uses, and whether
 * proxy routing and its auth header apply. State enters through three network flows that POST JSON
 * to the license server (key verification, store-purchase activation and the survey vote) and
 * through applyRestoredLicense. The activation, verification and restore paths write plan tier,
 * expiry, proxy URL and last-verified time into the same preference file. The license key is
 * stored only as returned by KeyStoreHelper.INSTANCE.encrypt and read back through its decrypt.
 * The gate methods reread preferences on every call, so a tier change takes effect without
 * rebuilding the object.
 */
package com.caldefen.keyboard

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Holds no cached license fields; every getter reads the preference file, so several instances
 * over the same context see the same state.
 */
class LicenseManager(context: Context) {
    /**
     * The application context is kept instead of the caller's, so holding this object does not
     * keep an activity alive.
     */
    private val appContext: Context = context.applicationContext
    private val prefs: SharedPreferences = appContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Derives a device id by hashing ANDROID_ID with SHA-256 and keeping the first 24 hex
     * characters (12 of the 32 digest bytes); when ANDROID_ID is null the fixed fallback string is
     * hashed, so all such devices share one id.
     */
    @SuppressLint("HardwareIds")
    fun getDeviceFingerprint(): String {
        val androidId = Settings.Secure.getString(appContext.contentResolver, Settings.Secure.ANDROID_ID)
            ?: "unknown_device"
        val digest = MessageDigest.getInstance("SHA-256").digest(androidId.toByteArray(Charsets.UTF_8))
        // Each byte is formatted as two lowercase hex digits, giving 64 characters before
        // take(24).
        return digest.joinToString("") { "%02x".format(it) }.take(24)
    }

    /**
     * Returns the stored value after passing it through KeyStoreHelper.INSTANCE.decrypt; a missing
     * preference reaches decrypt as an empty string.
     */
    fun getLicenseKey(): String {
        val stored = prefs.getString(KEY_LICENSE_KEY, "").orEmpty()
        return KeyStoreHelper.INSTANCE.decrypt(stored)
    }

    /**
     * Trims the key and stores an empty string for blank input rather than encrypting it, so
     * setLicenseKey("") clears the key.
     */
    internal fun setLicenseKey(key: String) {
        val clean = key.trim()
        val encrypted = if (clean.isBlank()) "" else KeyStoreHelper.INSTANCE.encrypt(clean)
        prefs.edit().putString(KEY_LICENSE_KEY, encrypted).apply()
    }

    fun getLicenseServerUrl(): String {
        val saved = prefs.getString(KEY_LICENSE_SERVER, DEFAULT_LICENSE_SERVER)
            ?: DEFAULT_LICENSE_SERVER
        // A saved URL equal to the legacy placeholder, with or without trailing slashes, is
        // answered with the default without rewriting the stored value.
        if (saved.trimEnd('/') == LEGACY_PLACEHOLDER_SERVER) {
            return DEFAULT_LICENSE_SERVER
        }
        return saved
    }

    fun setLicenseServerUrl(value: String) {
        val clean = value.trim().trimEnd('/')
        prefs.edit().putString(KEY_LICENSE_SERVER, clean.ifEmpty { DEFAULT_LICENSE_SERVER }).apply()
    }

    /**
     * Same legacy-placeholder redirect as getLicenseServerUrl, applied to the proxy URL.
     */
    fun getProxyServerUrl(): String {
        val saved = prefs.getString(KEY_PROXY_URL, DEFAULT_PROXY_URL)
            ?: DEFAULT_PROXY_URL
        if (saved.trimEnd('/') == LEGACY_PLACEHOLDER_PROXY) {
            return DEFAULT_PROXY_URL
        }
        return saved
    }

    /**
     * Computes the effective tier from the stored one; only PLUS_PROXY can lapse, and the stored
     * tier stays unchanged when it does.
     */
    fun getActiveTier(): PlanTier {
        val tier = PlanTier.fromKey(prefs.getString(KEY_PLAN_TIER, PlanTier.FREE.key))
        if (tier != PlanTier.PLUS_PROXY) return tier
        val expiresAt = getExpiresAtMs()
        // An expiry of zero or below means no expiry, which is what the store flow writes for PRO
        // and what a missing value reads as.
        if (expiresAt <= 0L) return tier
        // For example, with expiresAt 1000 and a clock of 1001 the result is FREE, while at
        // exactly 1000 the tier still holds.
        return if (System.currentTimeMillis() > expiresAt) PlanTier.FREE else tier
    }

    fun getExpiresAtMs(): Long = prefs.getLong(KEY_EXPIRES_AT, 0L)

    fun getLastVerifiedAtMs(): Long = prefs.getLong(KEY_LAST_VERIFIED, 0L)

    private fun setLastVerifiedAtMs(timeMs: Long) {
        prefs.edit().putLong(KEY_LAST_VERIFIED, timeMs).apply()
    }

    /**
     * Requires both an unexpired PLUS_PROXY tier and a non-blank decrypted key; the proxy routing
     * and header checks below build on this.
     */
    fun getHasPlusSubscription(): Boolean {
        return getActiveTier() == PlanTier.PLUS_PROXY && getLicenseKey().isNotBlank()
    }

    /**
     * Merges a restored license only when it is marked valid, is not FREE and, for PLUS_PROXY, is
     * not past its expiry.
     */
    fun applyRestoredLicense(restored: JSONObject) {
        if (!restored.optBoolean("valid", false)) return
        val tier = PlanTier.fromKey(restored.optString("plan", PlanTier.FREE.key))
        if (tier == PlanTier.FREE) return
        val expiresAt = restored.optLong("expires_at", 0L)
        if (tier == PlanTier.PLUS_PROXY && expiresAt > 0 && System.currentTimeMillis() > expiresAt) {
            return
        }
        val licenseKey = restored.optString("license_key", "").trim()
        val proxyUrl = restored.optString("proxy_base_url", DEFAULT_PROXY_URL).ifBlank { DEFAULT_PROXY_URL }
        // Writes only when the device has no effective paid tier or no key, so this method does
        // not replace an active local license; a blank restored key leaves any stored key as it
        // is, while tier, expiry and proxy are still written.
        if (getActiveTier() == PlanTier.FREE || getLicenseKey().isBlank()) {
            if (licenseKey.isNotBlank()) {
                setLicenseKey(licenseKey)
            }
            prefs.edit()
                .putString(KEY_PLAN_TIER, tier.key)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putString(KEY_PROXY_URL, proxyUrl)
                .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                .apply()
        }
    }

    fun getCanCustomizeProviderAndUrl(): Boolean {
        return getActiveTier() == PlanTier.PRO || getActiveTier() == PlanTier.PLUS_PROXY
    }

    /**
     * PLUS always passes; PRO passes for any provider except the two Gemini ones; FREE is forced
     * to GEMINI by resolveEffectiveProvider and so always fails.
     */
    fun canUseAiFeature(configuredProvider: ApiProvider): Boolean {
        val provider = resolveEffectiveProvider(configuredProvider)
        if (getHasPlusSubscription()) return true
        return getActiveTier() == PlanTier.PRO &&
            provider != ApiProvider.GEMINI &&
            provider != ApiProvider.CUSTOM_GEMINI
    }

    /**
     * FREE users cannot choose a provider, so GEMINI is substituted whatever was configured.
     */
    fun resolveEffectiveProvider(configuredProvider: ApiProvider): ApiProvider {
        return if (!getCanCustomizeProviderAndUrl()) ApiProvider.GEMINI else configuredProvider
    }

    /**
     * Gemini providers always go to the proxy URL; other providers use the configured URL only on
     * PRO or PLUS, and the proxy URL otherwise.
     */
    fun resolveEffectiveBaseUrl(provider: ApiProvider, configuredBaseUrl: String): String {
        if (provider == ApiProvider.GEMINI || provider == ApiProvider.CUSTOM_GEMINI) {
            return getProxyServerUrl()
        }
        return if (getCanCustomizeProviderAndUrl()) configuredBaseUrl else getProxyServerUrl()
    }

    fun isProxyRoutingEnabled(): Boolean {
        return getHasPlusSubscription() && getProxyServerUrl().isNotBlank()
    }

    /**
     * The decrypted license key itself is the header value, and only PLUS subscribers get one;
     * null tells the caller to send none.
     */
    fun resolveProxyAuthHeader(): String? {
        return if (getHasPlusSubscription()) getLicenseKey() else null
    }

    /** Always null: tier overrides are disabled. */
    fun getDebugTierOverride(): PlanTier? = null

    /** No-op: tier overrides are disabled. */
    fun setDebugTierOverride(tier: PlanTier?) {}

    fun getPlan3SurveyVote(): String? = prefs.getString(KEY_SURVEY_VOTE, null)

    /**
     * A null option removes the vote rather than storing null.
     */
    fun setPlan3SurveyVote(option: String?) {
        if (option == null) {
            prefs.edit().remove(KEY_SURVEY_VOTE).apply()
        } else {
            prefs.edit().putString(KEY_SURVEY_VOTE, option).apply()
        }
    }

    /**
     * Records the vote locally first so it survives a failed request, then POSTs it with the
     * device id and 5-second timeouts; the result is true only for a 2xx response, and any
     * exception yields false.
     */
    suspend fun submitPlan3Interest(selectedOption: String): Boolean = withContext(Dispatchers.IO) {
        setPlan3SurveyVote(selectedOption)
        val endpoint = "${getLicenseServerUrl().trimEnd('/')}/v1/survey/plan3"
        var conn: HttpURLConnection? = null
        try {
            val payload = JSONObject()
                .put("option", selectedOption)
                .put("device_id", getDeviceFingerprint())
                .put("app_version", "1.2.0")
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 5000
                readTimeout = 5000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(payload.toString())
                w.flush()
            }
            val code = conn.responseCode
            return@withContext code in 200..299
        } catch (_: Exception) {
            return@withContext false
        } finally {
            // Runs on every path, including the returns inside try and catch.
            conn?.disconnect()
        }
    }

    /**
     * Grants the tier locally before contacting the server, so an unreachable server still leaves
     * the purchase active; an unrecognised SKU returns Invalid before anything is written.
     */
    suspend fun activateFromStorePurchase(sku: String, purchaseToken: String, storeName: String): LicenseCheckResult =
        withContext(Dispatchers.IO) {
            val tier = when (sku) {
                SKU_PLUS_MONTHLY -> PlanTier.PLUS_PROXY
                SKU_PRO_LIFETIME -> PlanTier.PRO
                else -> return@withContext LicenseCheckResult.Invalid("محصول ناشناس: $sku")
            }
            val expiresAt = if (tier == PlanTier.PLUS_PROXY) {
                // 31 days in milliseconds, 31 × 86,400,000 = 2,678,400,000, added to the current
                // time.
                System.currentTimeMillis() + 31L * 24L * 60L * 60L * 1000L
            } else {
                0L
            }
            // Until the server supplies its own key, the stored key is the store name and purchase
            // token joined by a colon, such as "play:abc".
            val tokenKey = "$storeName:$purchaseToken"
            setLicenseKey(tokenKey)
            prefs.edit()
                .putString(KEY_PLAN_TIER, tier.key)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                .apply()
            val endpoint = "${getLicenseServerUrl().trimEnd('/')}/v1/license/store-activate"
            var conn: HttpURLConnection? = null
            try {
                val payload = JSONObject()
                    .put("store", storeName)
                    .put("sku", sku)
                    .put("purchase_token", purchaseToken)
                    .put("device_id", getDeviceFingerprint())
                conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                    requestMethod = "POST"
                    connectTimeout = 7000
                    readTimeout = 7000
                    doOutput = true
                    setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                }
                OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                    w.write(payload.toString())
                    w.flush()
                }
                // Only a 2xx reply changes state; other codes fall through and leave the local
                // token and expiry in place.
                val code = conn.responseCode
                if (code in 200..299) {
                    val text = conn.inputStream?.bufferedReader()?.use { it.readText() } ?: "{}"
                    val json = JSONObject(text)
                    val serverKey = json.optString("license_key", "").trim()
                    // The server may move the expiry or proxy URL but not the tier; a missing
                    // expires_at keeps the locally computed value.
                    val serverExpires = json.optLong("expires_at", expiresAt)
                    val serverProxy = json.optString("proxy_base_url", DEFAULT_PROXY_URL)
                        .ifBlank { DEFAULT_PROXY_URL }
                    if (serverKey.isNotBlank()) {
                        setLicenseKey(serverKey)
                    }
                    prefs.edit()
                        .putLong(KEY_EXPIRES_AT, serverExpires)
                        .putString(KEY_PROXY_URL, serverProxy)
                        .apply()
                }
            } catch (_: Exception) {
                // The locally stored purchase token stays in place.
            } finally {
                conn?.disconnect()
            }
            // Returned on every path past the SKU check, reading expiry and proxy back from
            // preferences so it reflects a server update when there was one.
            LicenseCheckResult.Valid(
                tier = tier,
                expiresAtMs = getExpiresAtMs(),
                proxyBaseUrl = getProxyServerUrl(),
                message = "خرید تایید و ${tier.titleFa} فعال شد!"
            )
        }

    /**
     * Sends the trimmed code to the verify endpoint and stores it only when the server answers 2xx
     * with valid true; every other path returns Invalid and leaves stored state untouched.
     */
    suspend fun verifyAndActivate(rawCode: String): LicenseCheckResult = withContext(Dispatchers.IO) {
        val code = rawCode.trim()
        // Blank input is rejected before any network call.
        if (code.isEmpty()) {
            return@withContext LicenseCheckResult.Invalid("لطفاً کد لایسنس را وارد کنید.")
        }
        val endpoint = "${getLicenseServerUrl().trimEnd('/')}/v1/license/verify"
        var conn: HttpURLConnection? = null
        try {
            val payload = JSONObject()
                .put("license_key", code)
                .put("device_id", getDeviceFingerprint())
                .put("app_version", "1.2.0")
            conn = (URL(endpoint).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 10000
                readTimeout = 15000
                doOutput = true
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
            }
            OutputStreamWriter(conn.outputStream, Charsets.UTF_8).use { w ->
                w.write(payload.toString())
                w.flush()
            }
            val responseCode = conn.responseCode
            // Error bodies come from errorStream, which can be null; orEmpty then gives an empty
            // body.
            val stream = if (responseCode in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (responseCode !in 200..299) {
                // A non-JSON or empty error body makes the parse throw, which becomes null and
                // selects the fallback message naming the HTTP code.
                val serverMessage = try {
                    JSONObject(body).optString("message")
                } catch (_: Throwable) {
                    null
                }
                return@withContext LicenseCheckResult.Invalid(
                    serverMessage?.takeIf { it.isNotBlank() } ?: "سرور لایسنس خطا داد ($responseCode)."
                )
            }
            // A malformed success body throws here and is reported through the catch below as a
            // connection error.
            val response = JSONObject(body)
            if (!response.optBoolean("valid", false)) {
                return@withContext LicenseCheckResult.Invalid(
                    response.optString("message", "کد لایسنس نامعتبر یا منقضی شده است.")
                )
            }
            val tier = PlanTier.fromKey(response.optString("plan", PlanTier.FREE.key))
            val expiresAt = response.optLong("expires_at", 0L)
            val proxyUrl = response.optString("proxy_base_url", DEFAULT_PROXY_URL)
                .ifBlank { DEFAULT_PROXY_URL }
            // The code the user typed is stored as the key, not a key taken from the response.
            setLicenseKey(code)
            prefs.edit()
                .putString(KEY_PLAN_TIER, tier.key)
                .putLong(KEY_EXPIRES_AT, expiresAt)
                .putString(KEY_PROXY_URL, proxyUrl)
                .putLong(KEY_LAST_VERIFIED, System.currentTimeMillis())
                .apply()
            LicenseCheckResult.Valid(
                tier = tier,
                expiresAtMs = expiresAt,
                proxyBaseUrl = proxyUrl,
                message = response.optString("message", "لایسنس با موفقیت فعال شد: ${tier.titleFa}")
            )
        } catch (e: Exception) {
            LicenseCheckResult.Invalid("خطا در ارتباط با سرور لایسنس: ${e.localizedMessage ?: "نامشخص"}")
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Resets the tier to FREE and drops the key, expiry and last-verified time, while the server
     * URL, proxy URL and survey vote are kept.
     */
    fun clearLicense() {
        prefs.edit()
            .remove(KEY_LICENSE_KEY)
            .putString(KEY_PLAN_TIER, PlanTier.FREE.key)
            .remove(KEY_EXPIRES_AT)
            .remove(KEY_LAST_VERIFIED)
            .apply()
    }

    fun updateProxyServerUrl(newUrl: String) {
        val clean = newUrl.trim().trimEnd('/')
        if (clean.startsWith("https://") || clean.startsWith("http://")) {
            setProxyServerUrl(clean)
        }
    }

    private fun setProxyServerUrl(url: String) {
        prefs.edit().putString(KEY_PROXY_URL, url.trim().trimEnd('/')).apply()
    }

    companion object {
        const val DEFAULT_LICENSE_SERVER = "https://203.0.113.10/vkey-api"
        const val DEFAULT_PROXY_URL = "https://203.0.113.10/vkey-api/gemini-proxy"
        /**
         * Stored URLs equal to these are redirected to the defaults by the getters above.
         */
        private const val LEGACY_PLACEHOLDER_SERVER = "https://api.license-host.example"
        private const val LEGACY_PLACEHOLDER_PROXY = "https://api.license-host.example/gemini-proxy"
        private const val PREFS_NAME = "vkey_license_prefs"
        private const val KEY_LICENSE_KEY = "license_key"
        private const val KEY_LICENSE_SERVER = "license_server_url"
        private const val KEY_PROXY_URL = "proxy_base_url"
        private const val KEY_PLAN_TIER = "plan_tier"
        private const val KEY_EXPIRES_AT = "expires_at"
        private const val KEY_LAST_VERIFIED = "last_verified"
        private const val KEY_DEBUG_OVERRIDE = "debug_tier_override"
        private const val KEY_SURVEY_VOTE = "plan3_survey_vote"
        /**
         * SKU strings that activateFromStorePurchase matches to choose PLUS_PROXY or PRO.
         */
        const val SKU_PLUS_MONTHLY = "vkey_plus_monthly"
        const val SKU_PRO_LIFETIME = "vkey_pro_lifetime"
    }
}
