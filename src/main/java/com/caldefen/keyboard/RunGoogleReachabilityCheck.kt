/*
 * Probes general internet connectivity with a request to a URL that answers 204, and counts any
 * 2xx or 3xx status as reachable.
 */
package com.caldefen.keyboard

import java.net.HttpURLConnection
import java.net.URL

internal suspend fun runGoogleReachabilityCheck(): Boolean = try {
    val connection = (URL("https://www.google.com/generate_204").openConnection() as HttpURLConnection).apply {
        requestMethod = "GET"
        connectTimeout = 3000
        readTimeout = 3000
        // Redirects are not followed, so the first status is judged directly and a 3xx still
        // counts.
        instanceFollowRedirects = false
    }
    try {
        val code = connection.responseCode
        code in 200..399
    } catch (_: Exception) {
        false
    } finally {
        connection.disconnect()
    }
} catch (_: Exception) {
    false
}
