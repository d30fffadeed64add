// STAND-IN for the rides backend, a server that can't be had here: a small working server on
// 127.0.0.1 (a free port) over stubs/backend/seed.json, with the endpoints the app calls. Tests and
// the start command start it in-process and point the app at it with -Dllevame.api.url=<url>.
package com.pelvoria.llevame_co.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class BackendStandIn(private val seedFile: File = File("stubs/backend/seed.json")) {
    private var drivers = mapOf<String, JSONObject>()
    private var trips = mapOf<String, JSONObject>()
    private val sessions = mutableMapOf<String, String>()        // session token -> driver id
    private val rejected = mutableMapOf<String, MutableSet<String>>() // driver id -> trip ids
    /** Every request received, as "METHOD /path". */
    val requests = CopyOnWriteArrayList<String>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        reset()
        server.createContext("/api/", ::handle)
        server.start()
    }

    /** Back to the seed data: no sessions, no rejections, no requests seen. */
    @Synchronized
    fun reset() {
        val seed = JSONObject(seedFile.readText())
        drivers = objects(seed.getJSONArray("drivers")).associateBy { it.getString("id") }
        trips = objects(seed.getJSONArray("tripRequests")).associateBy { it.getString("id") }
        sessions.clear()
        rejected.clear()
        requests.clear()
    }

    /** The driver's stored record (a copy). */
    @Synchronized
    fun driver(id: String): JSONObject = JSONObject(drivers.getValue(id).toString())

    /** A new session token for these credentials, or null when they don't match a driver. */
    @Synchronized
    fun signIn(user: String, password: String): String? =
        drivers.values.firstOrNull { it.getString("user") == user && it.getString("password") == password }?.let(::newSession)

    /** The rider's answer to the driver's current offer: accepted, or rejected (the offer ends). */
    @Synchronized
    fun riderResponds(driverId: String, accepted: Boolean) {
        val driver = drivers.getValue(driverId)
        val offer = driver.optJSONObject("currentOfferRequest") ?: error("$driverId has no current offer")
        if (accepted) offer.put("status", "accepted") else driver.put("currentOfferRequest", JSONObject.NULL)
    }

    private fun newSession(driver: JSONObject): String =
        UUID.randomUUID().toString().also { sessions[it] = driver.getString("id") }

    private fun handle(exchange: HttpExchange) {
        val method = exchange.requestMethod
        val path = exchange.requestURI.path
        requests += "$method $path"
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val (code, body) = try {
            val text = exchange.requestBody.bufferedReader().readText()
            synchronized(this) { route(method, path, token, if (text.isBlank()) JSONObject() else JSONObject(text)) }
        } catch (e: JSONException) {
            400 to message("Solicitud inválida: ${e.message}")
        }
        val bytes = body.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, token: String?, body: JSONObject): Pair<Int, Any> {
        if (method == "POST" && path == "/api/auth/login") {
            val session = signIn(body.optString("user"), body.optString("password"))
                ?: return 401 to message("Usuario o contraseña incorrectos.")
            return 200 to JSONObject().put("token", session).put("driverId", sessions[session])
        }
        if (method == "POST" && path == "/api/auth/google") {
            val driver = drivers.values.firstOrNull { it.getString("googleAccount") == body.optString("email") }
                ?: return 401 to message("La cuenta de Google no está registrada.")
            return 200 to JSONObject().put("token", newSession(driver)).put("driverId", driver.getString("id"))
        }
        val driver = sessions[token]?.let(drivers::get) ?: return 401 to message("Sesión no válida.")
        val id = driver.getString("id")
        val parts = path.removePrefix("/api/").split("/")
        return when {
            method == "GET" && path == "/api/driver/me" -> 200 to me(driver)
            method == "GET" && path == "/api/trip-request" ->
                200 to JSONArray(trips.values.filter { it.getString("status") == "pending" && it.getString("id") !in rejected[id].orEmpty() }
                    .map { trip -> JSONObject(trip, arrayOf("id", "origin", "destination", "status", "vehicleType", "userName", "price")) })
            method == "POST" && parts[0] == "driver" && parts.size in 2..3 && parts[1] != id -> 403 to message("No autorizado.")
            method == "POST" && parts[0] == "driver" && parts.size == 3 && parts[2] == "online" ->
                200 to JSONObject().put("online", driver.put("online", body.getBoolean("online")).getBoolean("online"))
            method == "POST" && parts[0] == "driver" && parts.size == 2 ->
                200 to JSONObject().put("fcmToken", driver.put("fcmToken", body.getString("fcmToken")).getString("fcmToken"))
            method == "POST" && parts[0] == "trip-request" && parts.size == 2 -> tripAction(driver, parts[1], body)
            else -> 404 to message("No encontrado.")
        }
    }

    private fun me(driver: JSONObject) =
        JSONObject(driver, arrayOf("id", "fullName", "online", "credits", "status")).apply {
            driver.optJSONObject("currentOfferRequest")?.let { put("currentOfferRequest", it) }
        }

    // offered: the trip becomes the driver's current offer; reject: the current offer ends, or the
    // trip leaves this driver's list; accepted / finished: the current offer moves on / ends
    private fun tripAction(driver: JSONObject, tripId: String, body: JSONObject): Pair<Int, Any> {
        val trip = trips[tripId] ?: return 404 to message("La solicitud ya no está disponible.")
        val offer = driver.optJSONObject("currentOfferRequest")?.takeIf { it.getString("id") == tripId }
        when (body.getString("action")) {
            "offered" -> {
                val price = body.optDouble("price", 0.0)
                if (trip.getString("status") != "pending") return 404 to message("La solicitud ya no está disponible.")
                if (driver.optJSONObject("currentOfferRequest") != null) return 409 to message("Ya tienes una oferta en curso.")
                if (!(price > 0)) return 400 to message("Ingresa un precio válido.")
                driver.put("currentOfferRequest", JSONObject(trip, arrayOf("id", "origin", "destination", "vehicleType", "userName"))
                    .put("estimationPrice", price).putOpt("estimatedMinutes", body.opt("minutes"))
                    .put("status", "offered").put("question", "")
                    .put("user", JSONObject().put("name", trip.getString("userName")).put("phoneNumber", trip.getString("userPhone"))))
            }
            "reject" -> if (offer != null) driver.put("currentOfferRequest", JSONObject.NULL)
                else rejected.getOrPut(driver.getString("id")) { mutableSetOf() } += tripId
            "accepted" -> if (offer?.getString("status") == "offered") offer.put("status", "accepted")
                else return 409 to message("La oferta ya no está disponible.")
            "finished" -> if (offer?.getString("status") == "accepted") {
                driver.put("currentOfferRequest", JSONObject.NULL)
                trip.put("status", "completed")
            } else return 409 to message("No hay un viaje en curso para finalizar.")
            else -> return 400 to message("Acción desconocida.")
        }
        return 200 to JSONObject().put("id", tripId).put("action", body.getString("action"))
    }

    private fun message(text: String) = JSONObject().put("message", text)

    private fun objects(array: JSONArray) = (0 until array.length()).map { array.getJSONObject(it) }
}
