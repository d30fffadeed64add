package com.pelvoria.llevame_co

import android.util.Log
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// The backend requests the view model and the screens make, each against ApiConfig.BASE_URL.

internal suspend fun getDriverInfoFromApiRequest(token: String): DriverInfo? = DriverInfoFetcher(token)()

internal suspend fun getCurrentOfferFromApiRequest(token: String): OfferRequest? = CurrentOfferFetcher(token)()

// The driver's current offer, as the status-based dashboard polls it (from its composition)
suspend fun pollCurrentOffer(token: String): OfferRequest? = withContext(Dispatchers.IO) { getCurrentOfferFromApiRequest(token) }

internal suspend fun getTripRequestsFromApiRequest(token: String): List<TripRequest> = TripRequestsFetcher(token)()

internal suspend fun fetchOnlineStatusRequest(token: String, model: AuthViewModel) = OnlineStatusFetcher(token, model)()

/**
 * No timeouts are set and nothing is caught, so a connection failure throws to the caller instead
 * of returning false.
 */
internal fun postOnlineStatusRequest(driverId: String, token: String, online: Boolean): Boolean {
    val url = URL("${ApiConfig.BASE_URL}/api/driver/$driverId/online")
    val conn = url.openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("Content-Type", "application/json")
    conn.doOutput = true
    // The body is {"online":true} or {"online":false}.
    val json = JSONObject().put("online", online).toString()
    conn.outputStream.write(json.toByteArray())
    conn.outputStream.flush()
    conn.outputStream.close()
    val responseCode = conn.responseCode
    conn.disconnect()
    // Only an exact 200 counts as success; 201, 204 or any other 2xx returns false.
    return responseCode == 200
}

// Sends the driver's FCM token to the backend; used by the view model and the messaging service
internal fun sendFcmTokenRequest(driverId: String, authToken: String, fcmToken: String) {
    // Every failure, including a refused connection, is only logged; the caller gets no result
    // back.
    try {
        val url = URL("${ApiConfig.BASE_URL}/api/driver/$driverId")
        val connection = url.openConnection() as HttpURLConnection
        connection.requestMethod = "POST"
        connection.setRequestProperty("Authorization", "Bearer $authToken")
        connection.setRequestProperty("Content-Type", "application/json")
        connection.doOutput = true
        val json = JSONObject().put("fcmToken", fcmToken).toString()
        connection.outputStream.write(json.toByteArray())
        connection.outputStream.flush()
        connection.outputStream.close()
        val responseCode = connection.responseCode
        // inputStream throws for error status codes, so the error body is read instead.
        val response = try {
            connection.inputStream.bufferedReader().readText()
        } catch (e: Exception) {
            connection.errorStream?.bufferedReader()?.readText() ?: "No response"
        }
        Log.d("FCM", "Sent FCM token. Response code: $responseCode, body: $response")
        connection.disconnect()
    } catch (e: Exception) {
        Log.e("FCM", "Failed to send FCM token: ${e.message}", e)
    }
}

// Posts an action on a trip request ("offered", "reject", "accepted", "finished"); a refusal
// leaves its message in the model's pendingError
internal fun postTripRequestRequest(tripId: String, token: String, model: AuthViewModel, action: String, price: Double?, minutes: Int?): Boolean {
    // putOpt leaves out null fields, so "reject" with no price or minutes sends only
    // {"action":"reject"}.
    val body = JSONObject().put("action", action).putOpt("price", price).putOpt("minutes", minutes)
    return postJson("/api/trip-request/$tripId", token, body)
        .onFailure { model.pendingError.value = it.message ?: "Error al enviar la acción." }
        .isSuccess
}

// Sends credentials to a login endpoint; the answer gives the session token and the driver id
internal fun postLoginRequest(path: String, body: JSONObject): Result<Pair<String, String>> =
    postJson(path, null, body).mapCatching { it.getString("token") to it.getString("driverId") }

// A refused request fails with the backend's own message
private fun postJson(path: String, token: String?, body: JSONObject): Result<JSONObject> = try {
    val conn = URL(ApiConfig.BASE_URL + path).openConnection() as HttpURLConnection
    conn.requestMethod = "POST"
    if (token != null) conn.setRequestProperty("Authorization", "Bearer $token")
    conn.setRequestProperty("Content-Type", "application/json")
    // Each timeout is 5000 ms, so a backend that does not answer fails after about 5 s to connect
    // plus 5 s to read.
    conn.connectTimeout = 5000
    conn.readTimeout = 5000
    conn.doOutput = true
    conn.outputStream.use { it.write(body.toString().toByteArray()) }
    val code = conn.responseCode
    // Any code other than 200 reads the error body; when there is none, orEmpty gives "", which
    // becomes an empty object below.
    val text = (if (code == 200) conn.inputStream else conn.errorStream)?.bufferedReader()?.readText().orEmpty()
    conn.disconnect()
    // A body that is not JSON throws here and comes back as a failure from the catch.
    val json = if (text.isBlank()) JSONObject() else JSONObject(text)
    // With no "message" field, a 500 fails with "Error 500".
    if (code == 200) Result.success(json) else Result.failure(Exception(json.optString("message", "Error $code")))
} catch (e: Exception) {
    Result.failure(e)
}
