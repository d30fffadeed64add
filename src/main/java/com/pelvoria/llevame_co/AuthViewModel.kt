/*
 * Keeps a driver's session and trip workflow as Compose state: a token saved in DataStore marks
 * the driver as logged in, and backend request helpers fill driver info, online status, trip
 * requests and the current offer. Login saves the token first, then registers the device's
 * messaging token and reads the online status. Most actions read the in-memory token and skip or
 * fail when it is empty. Network calls run on Dispatchers.IO inside viewModelScope, and state is
 * written back on the main thread, while polling repeats the trip and driver fetches until it is
 * stopped.
 */
package com.pelvoria.llevame_co

import android.app.Application
import android.content.Context
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.mutableStateOf
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.google.firebase.messaging.FirebaseMessaging
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The session token's store, shared by the view model and the messaging service
val Context.dataStore by preferencesDataStore(name = "auth")

/**
 * Uses the Application context rather than an activity, so DataStore, SharedPreferences and
 * messaging calls hold no screen, and the state survives configuration changes.
 */
class AuthViewModel(application: Application) : AndroidViewModel(application) {
    private val context: Application = getApplication()
    val isLoggedIn = mutableStateOf(false)
    val token = mutableStateOf("")
    val onlineStatus = mutableStateOf<Boolean?>(null)
    val driverInfo = mutableStateOf<DriverInfo?>(null)
    val tripRequests = mutableStateOf<List<TripRequest>>(emptyList())
    val isOnlineStatusUpdating = mutableStateOf(false)
    // Holds the ids of trip requests whose action is still in flight; a new set is assigned on
    // each change, so Compose sees the update.
    val loadingRequestIds = mutableStateOf<Set<String>>(emptySet())
    val currentOfferRequest = mutableStateOf<OfferRequest?>(null)
    internal val TOKEN_KEY = stringPreferencesKey("token")
    // Last error message of a trip request action; null when there is none to show
    val pendingError = MutableStateFlow<String?>(null)
    // Only one polling loop exists at a time, because startPolling cancels the previous job before
    // storing the new one.
    private var pollingJob: Job? = null

    init {
        // Leer el token del DataStore al iniciar
        viewModelScope.launch {
            // first() reads a single snapshot and stops collecting, so later token writes do not
            // run this block again; an empty result means no saved session.
            val savedToken = context.dataStore.data.map { preferences -> preferences[TOKEN_KEY] ?: "" }.first()
            if (savedToken.isNotEmpty()) {
                token.value = savedToken
                isLoggedIn.value = true
                // Al iniciar sesión con token guardado, obtener estado online del backend
                fetchOnlineStatus(savedToken)
            }
        }
    }

    // The DataStore edit suspends until the token is written, so by the time isLoggedIn turns true
    // the session is already on disk and init will restore it on the next start.
    fun loginWithGoogle(token: String, driverId: String) {
        viewModelScope.launch {
            context.dataStore.edit {
                it[TOKEN_KEY] = token
            }
            this@AuthViewModel.token.value = token
            this@AuthViewModel.isLoggedIn.value = true

            // The driver id is kept apart from the token, in SharedPreferences under "driver_id";
            // apply() writes it in the background.
            context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("driver_id", driverId)
                .apply()

            // The messaging token arrives through a Task callback, so the fetchOnlineStatus call
            // below does not wait for it; a failed task sends nothing to the backend.
            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val fcmToken = task.result!!
                        sendFcmTokenToBackend(driverId, token, fcmToken)
                    }
                }

            // Al iniciar sesión, obtener el estado online actual del backend
            fetchOnlineStatus(token)
        }
    }

    // Runs the same steps, in the same order, as loginWithGoogle.
    fun loginWithUserPassword(token: String, driverId: String) {
        viewModelScope.launch {
            context.dataStore.edit {
                it[TOKEN_KEY] = token
            }
            this@AuthViewModel.token.value = token
            this@AuthViewModel.isLoggedIn.value = true

            context.getSharedPreferences("auth_prefs", Context.MODE_PRIVATE)
                .edit()
                .putString("driver_id", driverId)
                .apply()

            FirebaseMessaging.getInstance().token
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        val fcmToken = task.result!!
                        sendFcmTokenToBackend(driverId, token, fcmToken)
                    }
                }

            // Al iniciar sesión, obtener el estado online actual del backend
            fetchOnlineStatus(token)
        }
    }

    // Removing the key makes init find no token on the next start; driverInfo, the trip lists and
    // the stored driver id are left as they are.
    fun logout() {
        viewModelScope.launch {
            // The in-memory session ends first, so a login screen shown right away sees it gone.
            token.value = ""
            isLoggedIn.value = false
            onlineStatus.value = null
            context.dataStore.edit {
                it.remove(TOKEN_KEY)
            }
        }
    }

    // Obtener el estado online del backend
    private suspend fun fetchOnlineStatus(token: String) {
        // The helper is given this view model instead of returning a value.
        withContext(Dispatchers.IO) {
            fetchOnlineStatusRequest(token, this@AuthViewModel)
        }
    }
    // Cambia el estado online local, actualiza el backend y luego la UI
    fun setOnlineStatus(isOnline: Boolean, onResult: (Boolean) -> Unit = {}) {
        // The UI shows the new value at once and keeps it if the backend call fails; the caller
        // learns the outcome only through onResult.
        onlineStatus.value = isOnline
        // This snapshot is taken before the request, so on success the copy is built from it, and
        // any driverInfo change made while the request ran is replaced.
        val currentInfo = driverInfo.value
        isOnlineStatusUpdating.value = true
        viewModelScope.launch {
            val result = updateOnlineStatusOnBackend(token.value, isOnline)
            isOnlineStatusUpdating.value = false
            if (currentInfo != null && result) {
                driverInfo.value = currentInfo.copy(online = isOnline)
            }
            onResult(result)
        }
    }

    // Llama al endpoint POST del backend para actualizar el estado online
    private suspend fun updateOnlineStatusOnBackend(token: String, online: Boolean): Boolean {
        return withContext(Dispatchers.IO) {
            try {
                // Needs driverInfo loaded by fetchDriverInfo: with no id, false is returned and no
                // request is sent, and any exception also becomes false.
                val driverId = driverInfo.value?.id
                if (driverId.isNullOrEmpty()) return@withContext false
                postOnlineStatusRequest(driverId, token, online)
            } catch (e: Exception) {
                false
            }
        }
    }

    // Makes two requests in turn, driver info and then the current offer; a null info also resets
    // onlineStatus to null, and the callback receives the offer even when it is null.
    fun fetchDriverInfo(onCurrentOffer: ((OfferRequest?) -> Unit)? = null) {
        viewModelScope.launch {
            val tokenValue = token.value
            if (tokenValue.isNotEmpty()) {
                val info = getDriverInfoFromApi(tokenValue)
                driverInfo.value = info
                onlineStatus.value = info?.online // Actualizar el estado online según la respuesta
                android.util.Log.d("AuthViewModel", "Fetched driver info: $info")
                val offer = getCurrentOfferFromApi(tokenValue)
                currentOfferRequest.value = offer
                onCurrentOffer?.invoke(offer)
            }
        }
    }

    private suspend fun getDriverInfoFromApi(token: String): DriverInfo? {
        return withContext(Dispatchers.IO) {
            getDriverInfoFromApiRequest(token)
        }
    }

    private suspend fun getCurrentOfferFromApi(token: String): OfferRequest? {
        return withContext(Dispatchers.IO) {
            getCurrentOfferFromApiRequest(token)
        }
    }

    fun postDriverOnlineStatus(onResult: (Boolean) -> Unit = {}) {
        val info = driverInfo.value
        val tokenValue = token.value
        // Resends the online value already held in driverInfo; when the id, the online value or
        // the token is missing, onResult(false) runs at once on the caller's thread.
        if (info?.id != null && info.online != null && tokenValue.isNotEmpty()) {
            viewModelScope.launch {
                val result = postOnlineStatusToApi(info.id, info.online, tokenValue)
                onResult(result)
            }
        } else {
            onResult(false)
        }
    }

    private suspend fun postOnlineStatusToApi(driverId: String, online: Boolean, token: String): Boolean {
        return withContext(Dispatchers.IO) {
            postOnlineStatusRequest(driverId, token, online)
        }
    }

    // Función privada para enviar el token FCM al backend
    private fun sendFcmTokenToBackend(driverId: String, authToken: String, fcmToken: String) {
        viewModelScope.launch(Dispatchers.IO) {
            sendFcmTokenRequest(driverId, authToken, fcmToken)
        }
    }

    // Does nothing when the token is empty, so the list keeps its old contents.
    fun fetchTripRequests() {
        val tokenValue = token.value
        if (tokenValue.isNotEmpty()) {
            viewModelScope.launch {
                val requests = getTripRequestsFromApi(tokenValue)
                tripRequests.value = requests
            }
        }
    }

    fun fetchTripRequestsWithRefreshingState(onRefreshing: (Boolean) -> Unit) {
        val tokenValue = token.value
        // onRefreshing(true) and then onRefreshing(false) always run, even when the token is empty
        // and no request is made.
        onRefreshing(true)
        viewModelScope.launch {
            if (tokenValue.isNotEmpty()) tripRequests.value = getTripRequestsFromApi(tokenValue)
            onRefreshing(false)
        }
    }

    // Polls trips and driver info until stopPolling, or until the given scope ends
    fun startPolling(context: Context, scope: CoroutineScope, snackbarHostState: SnackbarHostState) {
        pollingJob?.cancel()
        pollingJob = scope.launch {
            // Each round only launches the fetches in viewModelScope and does not wait for them,
            // so the delay runs alongside them: at 10,000 ms that makes about six rounds a minute.
            // Cancelling this loop stops new rounds but not fetches already launched.
            while (true) {
                fetchTripRequests()
                fetchDriverInfo()
                delay(POLLING_INTERVAL_MS)
            }
        }
    }

    fun stopPolling() {
        pollingJob?.cancel()
        pollingJob = null
    }

    private suspend fun getTripRequestsFromApi(token: String): List<TripRequest> {
        return withContext(Dispatchers.IO) {
            getTripRequestsFromApiRequest(token)
        }
    }

    // Envía la acción sobre la solicitud de viaje al backend
    fun performTripRequestAction(tripId: String, action: String, price: Double? = null, minutes: Int? = null, onResult: (Boolean) -> Unit = {}) {
        val tokenValue = token.value
        if (tokenValue.isNotEmpty()) {
            // Marcar como cargando
            loadingRequestIds.value = loadingRequestIds.value + tripId
            viewModelScope.launch {
                val success = postTripRequestAction(tripId, action, tokenValue, price, minutes)
                loadingRequestIds.value = loadingRequestIds.value - tripId
                // On success the refresh is only launched, so onResult runs before the new list
                // arrives.
                if (success) fetchTripRequests() // Actualizar la lista de solicitudes después de la acción
                onResult(success)
            }
        } else {
            // With an empty token the call fails at once and the id is never marked.
            onResult(false)
        }
    }

    private suspend fun postTripRequestAction(tripId: String, action: String, token: String, price: Double? = null, minutes: Int? = null): Boolean {
        return withContext(Dispatchers.IO) {
            // The request helper is also passed this view model.
            postTripRequestRequest(tripId, token, this@AuthViewModel, action, price,minutes)
        }
    }

    // Envía una oferta ("offered"); al tener éxito refresca la lista y la información del conductor
    suspend fun acceptTrip(tripId: String, price: String, minutes: Int): Result<Unit> = suspendCoroutine { cont ->
        performTripRequestAction(tripId, "offered", price.toDouble(), minutes) { success ->
            if (success) fetchDriverInfo()
            cont.resume(if (success) Result.success(Unit) else Result.failure(Exception(pendingError.value ?: "No se pudo enviar la oferta.")))
        }
    }

    fun acceptOffer(token: String, offerId: String?) {
        // Uses the token it is given, not the stored one, and discards the result: no loading mark
        // and no list refresh; a null offerId is sent as an empty id.
        viewModelScope.launch { postTripRequestAction(offerId ?: "", "accepted", token) }
    }

    fun rejectOffer(token: String, offerId: String?) {
        // Works like acceptOffer, but sends the "reject" action.
        viewModelScope.launch { postTripRequestAction(offerId ?: "", "reject", token) }
    }

    fun clearPendingError() {
        pendingError.value = null
    }

    // Eliminar una solicitud de la lista por ID
    fun removeTripRequestById(requestId: String) {
        // Changes only the local list and removes every entry with that id; the next fetch can
        // bring it back.
        tripRequests.value = tripRequests.value.filter { it.id != requestId }
    }

    fun finishCurrentTrip(onResult: (Boolean) -> Unit = {}) {
        val offer = currentOfferRequest.value
        // Without a current offer, no request is sent and onResult(false) runs at once.
        if (offer?.id != null) {
            performTripRequestAction(offer.id, "finished") { success ->
                if (success) {
                    // Limpiar el currentOfferRequest
                    currentOfferRequest.value = null
                }
                onResult(success)
            }
        } else {
            onResult(false)
        }
    }

    fun rejectCurrentTrip(onResult: (Boolean, String?) -> Unit = { _, _ -> }) {
        val offer = currentOfferRequest.value
        if (offer?.id != null) {
            performTripRequestAction(offer.id, "reject") { success ->
                if (success) currentOfferRequest.value = null
                // On failure the message is read from pendingError once the action has ended; when
                // there is no current offer, the message is null.
                onResult(success, if (success) null else pendingError.value)
            }
        } else {
            onResult(false, null)
        }
    }

    // Ends the session, as logout does
    fun exitApp() = logout()

    // Leaves the "trips" topic, so no more trip pushes arrive
    fun closeAgentCommunication(context: Context) {
        // The unsubscribe runs in the background and its Task result is not checked.
        FirebaseMessaging.getInstance().unsubscribeFromTopic("trips")
    }

    companion object {
        /**
         * Time in milliseconds between the starts of two polling rounds.
         */
        const val POLLING_INTERVAL_MS = 10_000L
    }
}
