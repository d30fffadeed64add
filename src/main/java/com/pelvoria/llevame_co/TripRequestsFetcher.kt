/*
 * Lists trip requests from the trip-request endpoint using the bearer token, converting each array
 * entry into a TripRequest. A non-200 status, a malformed body or any exception gives an empty
 * list, which looks the same as having no requests.
 */
package com.pelvoria.llevame_co

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONArray
import org.json.JSONObject

class TripRequestsFetcher(private val token: String) {
    suspend operator fun invoke(): List<TripRequest> {
        return try {
            val url = URL("${ApiConfig.BASE_URL}/api/trip-request")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            if (conn.responseCode == 200) {
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val arr = JSONArray(json)
                val list = mutableListOf<TripRequest>()
                for (i in 0 until arr.length()) {
                    // getJSONObject throws when an entry is not an object, and that throw abandons
                    // the whole list and returns it empty, not just the one entry.
                    val obj = arr.getJSONObject(i)
                    list.add(TripRequest(
                        id = obj.optString("id"),
                        origin = obj.optString("origin"),
                        destination = obj.optString("destination"),
                        status = obj.optString("status"),
                        vehicleType = if (obj.opt("vehicleType") === JSONObject.NULL) null else obj.optString("vehicleType"),
                        userName = if (obj.opt("userName") === JSONObject.NULL) null else obj.optString("userName"),
                        price = obj.optDouble("price", Double.NaN).let { if (it.isNaN()) null else it }
                    ))
                }
                list
            } else {
                emptyList()
            }
        } catch (_: Exception) {
            emptyList()
        }
    }
}
