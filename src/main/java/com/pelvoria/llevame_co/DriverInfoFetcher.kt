/*
 * Loads the driver's id, full name, online flag and credits from the driver endpoint using the
 * bearer token. It returns null on a non-200 status, a parse error or any exception.
 */
package com.pelvoria.llevame_co

import android.util.Log

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class DriverInfoFetcher(private val token: String) {
    suspend operator fun invoke(): DriverInfo? {
        return try {
            Log.d("AuthViewModel", "Fetching driver info from API")
            val url = URL("${ApiConfig.BASE_URL}/api/driver/me")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            if (conn.responseCode == 200) {
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                // has() is true even for an explicit JSON null, and then optBoolean gives false
                // and optInt gives 0, so only a missing key maps to null.
                DriverInfo(
                    id = obj.optString("id"),
                    fullName = obj.optString("fullName"),
                    online = if (obj.has("online")) obj.optBoolean("online") else null,
                    credits = if (obj.has("credits")) obj.optInt("credits") else null
                )
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
