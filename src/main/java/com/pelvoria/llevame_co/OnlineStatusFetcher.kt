/*
 * Reads the driver's online flag from the driver endpoint and publishes it to the view model's
 * onlineStatus instead of returning it. A 200 response sets true or false, while a non-200 status
 * or any exception sets null, meaning the status is unknown.
 */
package com.pelvoria.llevame_co

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class OnlineStatusFetcher(private val token: String, private val model: AuthViewModel) {
    suspend operator fun invoke() {
        try {
            val url = URL("${ApiConfig.BASE_URL}/api/driver/me")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            if (conn.responseCode == 200) {
                val json = conn.inputStream.bufferedReader().readText()
                val obj = JSONObject(json)
                // A missing or non-boolean online field counts as offline (false), not as unknown.
                val isOnline = obj.optBoolean("online", false)
                model.onlineStatus.value = isOnline
            } else {
                model.onlineStatus.value = null
            }
            conn.disconnect()
        } catch (_: Exception) {
            model.onlineStatus.value = null
        }
    }
}
