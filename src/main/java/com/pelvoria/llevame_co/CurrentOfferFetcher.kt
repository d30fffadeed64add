/*
 * Fetches the signed-in driver's record from the driver endpoint using a bearer token, and turns
 * its nested current offer, if there is one, into an OfferRequest with an optional User. A non-200
 * status, a missing offer object, a parse error and a network exception all collapse to null, so
 * callers cannot tell "no offer" apart from a failure.
 */
package com.pelvoria.llevame_co

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class CurrentOfferFetcher(private val token: String) {
    suspend operator fun invoke(): OfferRequest? {
        return try {
            val url = URL("${ApiConfig.BASE_URL}/api/driver/me")
            val conn = url.openConnection() as HttpURLConnection
            conn.requestMethod = "GET"
            conn.setRequestProperty("Authorization", "Bearer $token")
            // Both timeouts are 5000 ms, so a stalled server ends in the catch block with null
            // instead of hanging the caller.
            conn.connectTimeout = 5000
            conn.readTimeout = 5000

            if (conn.responseCode == 200) {
                val json = conn.inputStream.bufferedReader().use { it.readText() }
                val obj = JSONObject(json)
                // optJSONObject gives null when the key is missing and also when it holds a
                // non-object such as JSON null, so either case means no offer.
                val offerObj = obj.optJSONObject("currentOfferRequest")
                if (offerObj != null) {
                    val userObj = offerObj.optJSONObject("user")
                    // A user object that has no phoneNumber still builds a User, with an empty
                    // phone string.
                    val user = if (userObj != null) User(userObj.optString("name"), userObj.optString("phoneNumber")) else null
                    // String fields absent from the offer become empty strings; a JSON null vehicle
                    // type or user name becomes null.
                    OfferRequest(
                        id = offerObj.optString("id"),
                        origin = offerObj.optString("origin"),
                        destination = offerObj.optString("destination"),
                        // a missing or non-numeric price becomes null
                        estimationPrice = offerObj.optDouble("estimationPrice", Double.NaN).let { if (it.isNaN()) null else it },
                        estimatedMinutes = if (offerObj.has("estimatedMinutes")) offerObj.optInt("estimatedMinutes") else null,
                        status = offerObj.optString("status"),
                        question = offerObj.optString("question"),
                        vehicleType = if (offerObj.opt("vehicleType") === JSONObject.NULL) null else offerObj.optString("vehicleType"),
                        userName = if (offerObj.opt("userName") === JSONObject.NULL) null else offerObj.optString("userName"),
                        user = user
                    )
                } else {
                    null
                }
            } else {
                null
            }
        } catch (_: Exception) {
            null
        }
    }
}
