/*
 * Builds the driver's main screens: a dashboard that lists trip requests and lets the driver send
 * a price and arrival time for one, a second dashboard that chooses a sub-screen from the agent's
 * status and pops up incoming offers, and a screen for the offer in progress. Each composable
 * keeps its UI state in remembered Compose state and hands the long work to AuthViewModel, passing
 * in its coroutine scope and snackbar host so results come back as snackbars. Broadcast receivers
 * and lifecycle observers are registered inside DisposableEffect blocks and removed in onDispose,
 * so they exist only while their screen is composed. Navigation to the current-offer screen
 * follows AuthViewModel.currentOfferRequest, and that screen leaves through navController when the
 * trip is rejected or a cancel broadcast arrives.
 */
package com.pelvoria.llevame_co

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Message
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.google.firebase.messaging.FirebaseMessaging
import com.pelvoria.llevame_co.ui.PrimaryButton
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.text.NumberFormat
import java.util.Locale

/**
 * Opt-in is needed because PullToRefreshBox is an experimental Material3 API. Several MutableState
 * objects are created here and passed by reference to PullToRefreshBoxContent, so cards in the
 * list can open and fill the offer dialog that this composable draws at the end.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    authViewModel: AuthViewModel,
    navController: NavController,
    notificationViewModel: NotificationViewModel
) {
    val context = LocalContext.current
    // Read with .value during composition, so each composition works from the value current at
    // that moment.
    val driverInfo = authViewModel.driverInfo.value
    val onlineStatus = authViewModel.onlineStatus.value

    val snackbarHostState = remember { SnackbarHostState() }
    // Both are remembered so they survive recomposition. The scope is cancelled when this
    // composable leaves composition, which also ends the coroutines started with it in the
    // view-model calls below.
    val coroutineScope = rememberCoroutineScope()

    // ON_RESUME restarts polling only while this flag is true. The observer reads it through the
    // delegate when the event fires, so it sees the current value and not the value at
    // registration.
    var isInPollingMode by remember { mutableStateOf(false) }
    val isUpdatingOnlineFlag by authViewModel.isOnlineStatusUpdating

    // The dialog's states are shared with the trip request cards, which open it
    val showOfferDialogState = remember { mutableStateOf(false) }
    // The delegated vars and the State objects passed down read and write the same cell. A write
    // made by a trip card through showOfferDialogState therefore recomposes the dialog here.
    var showOfferDialog by showOfferDialogState
    val selectedRequestIdState = remember { mutableStateOf<String?>(null) }
    val selectedRequestId by selectedRequestIdState
    val offerPriceState = remember { mutableStateOf("") }
    var offerPrice by offerPriceState
    // The default of 5 matches the first of the 5/10/15 radio options in the dialog, so one option
    // is always selected when it opens.
    val offerEtaState = remember { mutableStateOf(5) }
    var offerEta by offerEtaState
    // Kept as a bare State object and not delegated, because it is only handed on to the trip
    // receiver and the list content, which read and write it.
    val isLoadingTrips = remember { mutableStateOf(false) }

    val currentOffer by authViewModel.currentOfferRequest
    // Set only through the callback given to fetchTripRequestsWithRefreshingState, which drives
    // the pull indicator.
    var isRefreshing by remember { mutableStateOf(false) }
    // Disables the confirm button and ignores clicks while acceptTrip is running, so one tap sends
    // one offer.
    var isProcessingOffer by remember { mutableStateOf(false) }

    // The Unit key runs this once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        authViewModel.fetchDriverInfo()
    }

    // Re-runs each time onlineStatus changes. A null status matches neither branch, so the "trips"
    // topic subscription is left as it was until the status becomes known. For example, going true
    // then false subscribes and then unsubscribes.
    LaunchedEffect(onlineStatus) {
        if (onlineStatus == true) {
            FirebaseMessaging.getInstance().subscribeToTopic("trips")
        } else if (onlineStatus == false) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("trips")
        }
    }

    DisposableEffect(Unit) {
        // Polling stops on every ON_PAUSE but restarts on ON_RESUME only in polling mode, so a
        // backgrounded app never keeps polling.
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isInPollingMode) {
                authViewModel.startPolling(context, coroutineScope, snackbarHostState)
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                authViewModel.stopPolling()
            }
        }
        // Works only when the composition's context is itself a LifecycleOwner. Otherwise
        // lifecycle is null, no observer is added, and polling is stopped only by onDispose.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        lifecycle?.addObserver(lifecycleObserver)

        // Removing the observer and stopping polling here keeps both from outliving the screen.
        onDispose {
            lifecycle?.removeObserver(lifecycleObserver)
            authViewModel.stopPolling()
        }
    }

    // Trip broadcasts reach DashboardReceiver while this screen shows
    DisposableEffect(Unit) {
        // The DisposableEffect block must return a DisposableEffectResult. registerTripReceiver
        // receives this effect scope and its result is that return value, so unregistering happens
        // inside it.
        context.registerTripReceiver(authViewModel, coroutineScope, snackbarHostState, isLoadingTrips, this)
    }

    val message = notificationViewModel.latestTripMessage.value
    // The dialog shows while latestTripMessage is non-null. Both the dismiss action and the button
    // clear it, which hides the dialog on the next composition.
    if (message != null) {
        AlertDialog(
            onDismissRequest = { notificationViewModel.clearTripMessage() },
            confirmButton = {
                TextButton(onClick = { notificationViewModel.clearTripMessage() }) {
                    Text("Cerrar")
                }
            },
            title = { Text("Nueva solicitud de viaje") },
            text = { Text(message) }
        )
    }

    // Open the current-offer screen as soon as an offer is active
    LaunchedEffect(currentOffer) {
        // Keyed on currentOffer, so every new offer value triggers a check. A null offer, or
        // already being on "currentOffer", skips navigation, which keeps the same route from being
        // pushed twice.
        if (currentOffer != null && navController.currentDestination?.route != "currentOffer") {
            navController.navigate("currentOffer")
        }
    }

    // The root Box layers the snackbar host over the scrolling column.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(DarkBackground),
        contentAlignment = Alignment.TopStart
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Image(
                    painter = painterResource(id = R.drawable.banner),
                    contentDescription = "App Icon",
                    modifier = Modifier.size(96.dp)
                )

                // The view-model session is cleared before navigating to the login route.
                TextButton(
                    onClick = {
                        authViewModel.logout()
                        navController.navigate("login")
                    },
                    colors = ButtonDefaults.textButtonColors(
                        contentColor = Color.White
                    )
                ) {
                    Text(
                        text = "Cerrar sesión",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyMedium
                    )
                }
            }

            // The name and credits row appears only once driver info has loaded. A missing name
            // falls back to a generic label and missing credits show as 0.
            driverInfo?.let { info ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Text(
                        text = info.fullName ?: "Conductor",
                        color = Color.White,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Text(
                        text = "Créditos: ${info.credits ?: 0}",
                        color = Color(0xFF4CAF50),
                        style = MaterialTheme.typography.titleLarge
                    )
                }
                Spacer(Modifier.height(8.dp))
            }

            Row(verticalAlignment = Alignment.CenterVertically) {
                // Selection comes from driverInfo.online, not from onlineStatus. When driverInfo
                // or its online field is null, neither radio button is selected.
                val estaActivo = driverInfo?.online == true
                RadioButton(
                    selected = estaActivo,
                    onClick = {
                        if (!isUpdatingOnlineFlag) {
                            // This repeats the enabled check, so a click that lands while an
                            // update is already running is dropped.
                            authViewModel.updateOnlineStatus(true, coroutineScope, snackbarHostState)
                        }
                    },
                    enabled = !isUpdatingOnlineFlag,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = Color.Gray
                    )
                )
                Text("Activo", color = Color.White)

                Spacer(Modifier.width(16.dp))

                val estaInactivo = driverInfo?.online == false
                RadioButton(
                    selected = estaInactivo,
                    onClick = {
                        if (!isUpdatingOnlineFlag) {
                            authViewModel.updateOnlineStatus(false, coroutineScope, snackbarHostState)
                        }
                    },
                    enabled = !isUpdatingOnlineFlag,
                    colors = RadioButtonDefaults.colors(
                        selectedColor = Color.White,
                        unselectedColor = Color.Gray
                    )
                )
                Text("Inactivo", color = Color.White)

                // The small spinner is shown only while isOnlineStatusUpdating is true, the same
                // period in which both radio buttons are disabled.
                if (isUpdatingOnlineFlag) {
                    Spacer(Modifier.width(8.dp))
                    CircularProgressIndicator(
                        modifier = Modifier.size(20.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                }
            }
            Spacer(Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    text = "Solicitudes de viaje",
                    color = Color.White,
                    style = MaterialTheme.typography.titleMedium
                )
                // Refreshes the request list and driver info together, so credits shown in the
                // header update along with the list.
                IconButton(onClick = {
                    authViewModel.fetchTripRequests()
                    authViewModel.fetchDriverInfo()
                }) {
                    Icon(
                        Icons.Default.Refresh,
                        contentDescription = "Actualizar solicitudes",
                        tint = Color.White
                    )
                }
            }
            Spacer(Modifier.height(8.dp))

            // weight(1f) gives the list all the column height left after the header rows, so the
            // pull gesture covers the rest of the screen.
            Box(modifier = Modifier.weight(1f)) {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        authViewModel.fetchTripRequestsWithRefreshingState { isRefreshing = it }
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
                    // PullToRefreshBoxContent returns a function that takes the box content scope.
                    // It is called at once with this, the PullToRefreshBox receiver. Arguments are
                    // positional, so their order must match its parameters.
                    PullToRefreshBoxContent(
                        authViewModel.tripRequests,
                        authViewModel.loadingRequestIds,
                        coroutineScope,
                        authViewModel,
                        isLoadingTrips,
                        selectedRequestIdState,
                        offerPriceState,
                        offerEtaState,
                        showOfferDialogState,
                        snackbarHostState
                    )(this)
                }
            }
        }
        // Drawn after the column inside the same Box, so it sits on top, anchored to the bottom
        // centre.
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // Both conditions are required. If a card sets the flag without a selected request id, the
    // dialog stays hidden.
    if (showOfferDialog && selectedRequestId != null) {
        AlertDialog(
            onDismissRequest = { showOfferDialog = false },
            title = { Text("Enviar Oferta") },
            text = {
                Column {
                    OutlinedTextField(
                        value = offerPrice,
                        onValueChange = { newValue ->
                            offerPrice = newValue.filter { it.isDigit() || it == '.' }
                        },
                        label = { Text("Tu oferta ($)") },
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true
                    )
                    Spacer(Modifier.height(12.dp))
                    Text("Minutos para llegar:")
                    Row {
                        // The ETA options are fixed at 5, 10 and 15 minutes. Selecting one stores
                        // the plain minute count that is sent with the offer.
                        listOf(5, 10, 15).forEach { minutes ->
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                RadioButton(
                                    selected = offerEta == minutes,
                                    onClick = { offerEta = minutes }
                                )
                                Text("$minutes min")
                            }
                            Spacer(Modifier.width(8.dp))
                        }
                    }
                    if (isProcessingOffer) {
                        Spacer(Modifier.height(12.dp))
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = {
                        if (isProcessingOffer) return@Button

                        val requestId = selectedRequestId ?: return@Button
                        val formattedPrice = offerPrice.replace(',', '.')
                        if (formattedPrice.isBlank() || formattedPrice.toDoubleOrNull() == null) {
                            // showSnackbar is a suspend function, so it runs in a coroutine. The
                            // dialog stays open with the entered text so the driver can correct
                            // it.
                            coroutineScope.launch { snackbarHostState.showSnackbar("Ingresa un precio válido.") }
                            return@Button
                        }

                        coroutineScope.launch {
                            // The flag is set before the suspending acceptTrip call and cleared
                            // right after it returns, so the spinner and disabled state cover
                            // exactly the request. acceptTrip reports success or failure as a
                            // Result.
                            isProcessingOffer = true
                            val acceptResult = authViewModel.acceptTrip(requestId, formattedPrice, offerEta)
                            isProcessingOffer = false
                            // Only success closes the dialog. On failure the dialog stays open and
                            // shows the exception message, or a generic text when the message is
                            // null.
                            if (acceptResult.isSuccess) {
                                showOfferDialog = false
                                snackbarHostState.showSnackbar("Oferta enviada exitosamente.")
                            } else {
                                snackbarHostState.showSnackbar(acceptResult.exceptionOrNull()?.message ?: "Error desconocido al enviar oferta.")
                            }
                        }
                    },
                    enabled = !isProcessingOffer
                ) {
                    if (isProcessingOffer) {
                        // The spinner uses the standard button icon size and onPrimary colour, so
                        // it fits inside the button in place of the label.
                        CircularProgressIndicator(modifier = Modifier.size(ButtonDefaults.IconSize), color = MaterialTheme.colorScheme.onPrimary, strokeWidth = 2.dp)
                    } else {
                        Text("Confirmar Oferta")
                    }
                }
            },
            dismissButton = { TextButton(onClick = { showOfferDialog = false }) { Text("Cancelar") } }
        )
    }
}

/**
 * This overload chooses a dashboard from the agent record and its status, and shows incoming
 * offers in a popup over it. Errors from the view model's pendingError flow appear in their own
 * dialog.
 */
@Composable
fun DashboardScreen(
    agent: AgentApiResponse?,
    accessToken: String?,
    onReview: (VerificationStatusResponse) -> Unit,
    onLogout: () -> Unit,
    controller: NavController,
    authViewModel: AuthViewModel,
) {
    val context = LocalContext.current
    // Requires the composition context to be an Activity. The cast throws otherwise.
    val activity = context as Activity
    // Holds the offer shown by the popup. It is loaded once for each non-null accessToken and
    // cleared again by onOfferHandled.
    var offer by remember { mutableStateOf<OfferRequest?>(null) }
    LaunchedEffect(accessToken) {
        if (accessToken != null) {
            // A null token skips the load and leaves any current offer in place.
            offer = pollCurrentOffer(accessToken)
        }
    }
    // collectAsState subscribes to the flow and recomposes on each new value, so the error dialog
    // below follows the view model.
    val pendingError = authViewModel.pendingError.collectAsState().value
    // Accept and reject do nothing without a token. Handling an offer clears both the local offer
    // and any pending error, so a stale error does not stay after the popup closes.
    offerPopup(
        offer = offer,
        context = context,
        onAccept = { accessToken?.let { token -> authViewModel.acceptOffer(token, it.id) } },
        onReject = { accessToken?.let { token -> authViewModel.rejectOffer(token, it.id) } },
        onOfferHandled = {
            offer = null
            authViewModel.clearPendingError()
        }
    )

    Box(modifier = Modifier
        .fillMaxSize()
        .background(DarkBackground)) {
        // Branches are checked in order and statuses are matched as exact strings. Any status that
        // matches none of them, including null, goes to UnselectedDashboardScreen.
        when {
            agent == null -> AgentDashboardScreen(
                controller = controller,
                accessToken = accessToken,
                context = context,
                agent = agent,
                activity = activity,
            )

            // Only the approved branch gets the view model and access token, which the approved
            // dashboard needs for its own calls.
            agent.status == "approved" -> ApprovedDashboardScreen(
                context = context,
                agent = agent,
                onLogout = onLogout,
                activity = activity,
                accessToken = accessToken,
                authViewModel = authViewModel
            )

            agent.status == "_document_rejected" -> DocumentRejectedDashboardScreen(
                agent = agent,
                onReview = onReview,
                onLogout = onLogout
            )

            agent.status == "_pending" -> PendingDashboardScreen(onLogout = onLogout)

            else -> UnselectedDashboardScreen(
                agent = agent,
                onReview = onReview,
                onLogout = onLogout
            )
        }
    }

    if (pendingError != null) {
        // Dismissing or pressing the button both clear pendingError in the view model, which
        // removes the dialog on the next value.
        AlertDialog(
            onDismissRequest = { authViewModel.clearPendingError() },
            confirmButton = {
                TextButton(onClick = { authViewModel.clearPendingError() }) { Text("Cerrar") }
            },
            title = { Text("Error") },
            text = { Text(pendingError) }
        )
    }
    notificationPermissionDialog(context)
}

/**
 * remember has no keys, so the ringtone is looked up once per call site and later context changes
 * are ignored. Any failure while looking it up gives null, and callers use a safe call.
 */
@Composable
private fun rememberRingtone(context: Context): Ringtone? {
    return remember {
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(context, uri)
        } catch (e: Exception) {
            null
        }
    }
}

@Composable
private fun offerPopup(
    offer: OfferRequest?,
    context: Context,
    onAccept: (OfferRequest) -> Unit,
    onReject: (OfferRequest) -> Unit,
    onOfferHandled: () -> Unit,
) {
    // Plays ringtone when a new offer is available
    val ringtone = rememberRingtone(context)
    // Plays under the same condition that shows the dialog below, so the sound goes with the
    // popup. It re-runs only when the offer value changes.
    LaunchedEffect(offer) {
        if (offer != null && (offer.status == "offered" || offer.status == null)) {
            ringtone?.play()
        }
    }

    // Makes the accepted chime play once per stretch of "accepted" status. For example: offered
    // resets it to false, accepted plays and sets true, recompositions with the same id and status
    // do not re-run the effect, and leaving accepted resets it for the next time.
    val playedSound = remember { mutableStateOf(false) }
    LaunchedEffect(offer?.id, offer?.status) {
        if (offer?.status == "accepted" && !playedSound.value) {
            try {
                // A fresh notification ringtone is fetched here, not the remembered one. The flag
                // is set only when play() did not throw, so a failed attempt is tried again on the
                // next key change.
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
                playedSound.value = true
            } catch (_: Exception) {}
        }
        // Reset played sound when offer is canceled or finished.
        if (offer?.status != "accepted") {
            playedSound.value = false
        }
    }

    // The popup shows only for "offered" or null status. Once the status becomes "accepted" it
    // disappears without onOfferHandled. Dismissing outside the buttons clears the offer locally
    // but calls neither onAccept nor onReject.
    if (offer != null && (offer.status == "offered" || offer.status == null)) {
        AlertDialog(
            onDismissRequest = { onOfferHandled() },
            confirmButton = {
                PrimaryButton(onClick = {
                    onAccept(offer)
                    // The popup stays open to show loading and then the accepted state.
                }) { Text("Aceptar") }
            },
            dismissButton = {
                PrimaryButton(onClick = {
                    onReject(offer)
                    onOfferHandled()
                }) { Text("Rechazar") }
            },
            title = { Text("¡Nueva oferta!", color = WarmWhite, fontWeight = FontWeight.Bold) },
            text = {
                Column {
                    Text("Origen: ${offer.origin}", color = WarmWhite)
                    Text("Destino: ${offer.destination}", color = WarmWhite)
                    // The raw price is printed with a COP suffix here, while CurrentOfferScreen
                    // formats the same field with a currency format.
                    Text("Precio estimado: ${if (offer.estimationPrice == null) "-" else "${offer.estimationPrice} COP"}", color = YellowOffer, fontWeight = FontWeight.Bold)
                    Text("Tipo de vehículo: ${offer.vehicleType ?: "-"}", color = WarmWhite)
                }
            },
            containerColor = DarkBackground,
            titleContentColor = WarmWhite,
            textContentColor = WarmWhite
        )
    }

}





/**
 * Shows the active offer's details and follows its status: a countdown while "offered", and a
 * summary popup plus reject and finish buttons once "accepted". Two receivers are tied to the
 * screen's lifetime, one for trip broadcasts and one for the cancel action.
 */
@Composable
fun CurrentOfferScreen(offer: OfferRequest?, navController: NavController, authViewModel: AuthViewModel) {
    val context = LocalContext.current
    val snackbarHostState = remember { SnackbarHostState() }
    val scope = rememberCoroutineScope()
    // Zero fraction digits make the price print as whole pesos with the es-CO currency symbol and
    // grouping. For example, 12500.4 is shown without decimals.
    val currencyFormat = remember {
        NumberFormat.getCurrencyInstance(Locale("es", "CO")).apply {
            maximumFractionDigits = 0
            minimumFractionDigits = 0
        }
    }
    // The initial value is taken from the status at the first composition only. remember has no
    // key, so a later status change does not reset it.
    val showNavigationPopup = remember { mutableStateOf(offer?.status == "accepted") }
    val playedSound = remember { mutableStateOf(false) }
    // Same once-per-acceptance chime logic as in offerPopup, with its own flag for this screen.
    LaunchedEffect(offer?.id, offer?.status) {
        if (offer?.status == "accepted" && !playedSound.value) {
            try {
                RingtoneManager.getRingtone(context, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).play()
                playedSound.value = true
            } catch (_: Exception) {}
        }
        if (offer?.status != "accepted") {
            playedSound.value = false
        }
    }
    DisposableEffect(Unit) {
        // Listens for the in-app cancel action for as long as this screen is composed.
        val intentFilter = IntentFilter("com.llevame.cancel_next_offer")
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                scope.launch {
                    // showSnackbar suspends until the long snackbar is dismissed or times out, so
                    // the 2-second delay starts after that. Only then does the app exit path run.
                    snackbarHostState.showSnackbar("No hay mas ofertas", duration = SnackbarDuration.Long)
                    delay(2000)
                    authViewModel.exitApp()
                    if (context != null) {
                        // The receiver's own context parameter shadows the outer one and is used
                        // only when non-null.
                        authViewModel.closeAgentCommunication(context)
                    }
                    navController.navigate(Routes.Home) {
                        // popUpTo(0) removes every entry in the back stack, so Home becomes the
                        // only destination and Back cannot return here.
                        popUpTo(0)
                    }
                }
            }
        }
        // RECEIVER_NOT_EXPORTED exists from API 33, where a runtime-registered receiver must state
        // whether it is exported. Older versions use the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, intentFilter)
        }
        onDispose {
            // Unregistering on dispose pairs with the registration above. The scope the receiver
            // launches into is cancelled at the same time.
            context.unregisterReceiver(receiver)
        }
    }
    // Trip broadcasts reach CurrentOfferReceiver while this screen shows
    DisposableEffect(Unit) {
        // Returns the DisposableEffectResult for this effect, so cleanup is defined inside
        // registerTripReceiver.
        registerTripReceiver(context, authViewModel, scope, snackbarHostState, navController, this)
    }
    Box(modifier = Modifier.fillMaxSize().background(DarkBackground)) {
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.TopCenter))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Text(
                text = when (offer?.status) {
                    "accepted" -> "En Progreso"
                    "offered" -> "Oferta pendiente de aprobación"
                    else -> "Oferta actual"
                },
                style = MaterialTheme.typography.headlineLarge,
                color = Color.White
            )
            Spacer(Modifier.height(24.dp))
            // With no offer, only a placeholder line is shown under the heading.
            if (offer != null) {
                Card(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF232323)),
                    shape = MaterialTheme.shapes.medium,
                    elevation = CardDefaults.cardElevation(defaultElevation = 8.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // User info section
                        val userName = offer.user?.name
                        val userPhone = offer.user?.phoneNumber
                        // The phone row is nested inside the name check, so a phone number is
                        // shown only when the user name is not blank as well.
                        if (!userName.isNullOrBlank()) {
                            Text("Usuario:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        Text(userName, style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Bold)
                        if (!userPhone.isNullOrBlank()) {
                            Row(
                                modifier = Modifier.padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.Start,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                    // ACTION_DIAL opens the dialer with the number filled in but
                                    // does not place the call.
                                    IconButton(
                                        onClick = {
                                            val intent = Intent(Intent.ACTION_DIAL)
                                            intent.data = android.net.Uri.parse("tel:$userPhone")
                                            context.startActivity(intent)
                                        },
                                        modifier = Modifier
                                            .size(32.dp)
                                            .background(color = Color(0xFF4CAF50), shape = androidx.compose.foundation.shape.CircleShape)
                                    ) {
                                        Icon(Icons.Default.Call, contentDescription = "Llamar", tint = WarmWhite)
                                    }
                                    Spacer(Modifier.width(8.dp))
                                    // weight(1f) lets the number take the space between the two
                                    // round buttons, keeping the message button at the right edge.
                                    Text("Teléfono: $userPhone", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC), modifier = Modifier.weight(1f))
                                    Spacer(Modifier.width(8.dp))
                                    // ACTION_VIEW opens a web link built by appending the phone
                                    // number as stored, with no reformatting.
                                    IconButton(
                                        onClick = {
                                            val whatsappUrl = "https://wa.me/$userPhone"
                                            val intent = Intent(Intent.ACTION_VIEW)
                                            intent.data = android.net.Uri.parse(whatsappUrl)
                                            context.startActivity(intent)
                                        },
                                        modifier = Modifier
                                            .size(32.dp)
                                            .background(color = Color(0xFF25D366), shape = androidx.compose.foundation.shape.CircleShape)
                                    ) {
                                        Icon(Icons.AutoMirrored.Filled.Message, contentDescription = "WhatsApp", tint = WarmWhite)
                                    }
                                }
                            }
                            Spacer(Modifier.height(12.dp))
                        }
                        Text("Origen:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        Text(offer.origin.toString(), style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Text("Destino:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        Text(offer.destination.toString(), style = MaterialTheme.typography.headlineMedium, color = Color.White, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Text("Precio estimado:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        Text(
                            if (offer.estimationPrice == null) "-" else currencyFormat.format(offer.estimationPrice),
                            style = MaterialTheme.typography.headlineLarge,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Estado:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        // Unknown statuses are shown as their raw string, and a null status as
                        // "-".
                        val statusLabel = when (offer.status) {
                            "offered" -> "Ofertado"
                            "accepted" -> if (!userName.isNullOrBlank()) "¡$userName aceptó tu oferta!" else "¡Usuario aceptó tu oferta!"
                            else -> offer.status ?: "-"
                        }
                        Text(
                            statusLabel,
                            style = MaterialTheme.typography.headlineMedium,
                            color = if (offer.status == "accepted") Color(0xFF4CAF50) else Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        Text("Tipo de vehículo:", style = MaterialTheme.typography.bodyMedium, color = Color(0xFFCCCCCC))
                        Text(offer.vehicleType ?: "-", style = MaterialTheme.typography.titleMedium, color = Color.White)
                        // The countdown timer only appears when the trip is offered.
                        if (offer.status == "offered") {
                            Spacer(Modifier.height(16.dp))
                            val pendingText = if (!userName.isNullOrBlank()) "$userName pendiente de aprobación" else "Usuario pendiente de aprobación"
                            Text(pendingText, style = MaterialTheme.typography.titleMedium, color = Color.Yellow, fontWeight = FontWeight.Bold)
                            Spacer(Modifier.height(8.dp))
                            // Keyed on the offer id, so each new offer starts at 180 seconds
                            // (03:00). The state lives inside the "offered" block, so leaving and
                            // re-entering that status also restarts it.
                            val timerSeconds = remember(offer.id) { mutableStateOf(180) }
                            // Counts down one second per tick and stops at 0. When the status
                            // leaves "offered", the enclosing block leaves composition and the
                            // effect is cancelled.
                            LaunchedEffect(offer.status, offer.id) {
                                while (timerSeconds.value > 0 && offer.status == "offered") {
                                    delay(1000)
                                    timerSeconds.value = timerSeconds.value - 1
                                    if (offer.status != "offered") break
                                }
                            }
                            val minutes = timerSeconds.value / 60
                            val seconds = timerSeconds.value % 60
                            // Minutes and seconds are zero-padded, so 125 seconds reads 02:05.
                            Text(String.format("Tiempo restante: %02d:%02d", minutes, seconds), style = MaterialTheme.typography.titleMedium, color = Color.Yellow)
                        }
                    }
                }
            } else {
                Text("No hay oferta actual.", color = Color.White)
            }
            Spacer(Modifier.height(32.dp))
        }

        // -- Navigation popup with the final price and an action to acknowledge.
        if (offer?.status == "accepted" && showNavigationPopup.value) {
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(Color.Black.copy(alpha = 0.5f))
                    .clickable { showNavigationPopup.value = false }
            ) {
                Card(
                    modifier = Modifier
                        .align(Alignment.Center)
                        .padding(32.dp)
                        .fillMaxWidth(),
                    colors = CardDefaults.cardColors(containerColor = Color(0xFF2E7D32)),
                    shape = MaterialTheme.shapes.medium,
                    elevation = CardDefaults.cardElevation(defaultElevation = 16.dp)
                ) {
                    Column(
                        modifier = Modifier.padding(24.dp),
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // Close button in the upper right corner of the modal
                        Row(
                            modifier = Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.End,
                            verticalAlignment = Alignment.Top
                        ) {
                            IconButton(
                                onClick = { showNavigationPopup.value = false },
                                modifier = Modifier.size(32.dp)
                            ) {
                                Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = WarmWhite)
                            }
                        }
                        Text(
                            "Precio del viaje",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFE8F5E8)
                        )
                        // Uses the same whole-peso format as the card, so the card and popup show
                        // the same figure.
                        Text(
                            if (offer?.estimationPrice == null) "-" else currencyFormat.format(offer.estimationPrice),
                            style = MaterialTheme.typography.headlineLarge,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(16.dp))
                        Text(
                            "📍 Dirígete al punto de recogida",
                            style = MaterialTheme.typography.titleLarge,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(8.dp))
                        Text(
                            if (!offer?.user?.name.isNullOrBlank()) "${offer?.user?.name} te está esperando en:" else "El usuario te está esperando en:",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFE8F5E8)
                        )
                        Text(
                            offer?.origin ?: "Ubicación no disponible",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        Text(
                            "Una vez recojas al usuario, dirígete a:",
                            style = MaterialTheme.typography.bodyMedium,
                            color = Color(0xFFE8F5E8)
                        )
                        Text(
                            offer?.destination ?: "Destino no disponible",
                            style = MaterialTheme.typography.titleMedium,
                            color = Color.White,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(20.dp))
                        // Its onClick only sets the popup flag to false, the same as the close
                        // icon and the scrim.
                        PrimaryButton(
                            onClick = { showNavigationPopup.value = false },
                            modifier = Modifier
                                .fillMaxWidth()
                                .height(56.dp)
                        ) {
                            Text("Iniciar Navegación")
                        }
                    }
                }
            }
        }
        
        // Both buttons align to the bottom centre. Finish has 100 dp of bottom padding, so it sits
        // above reject.
        if (offer?.status == "accepted") {
            PrimaryButton(
                onClick = {
                    authViewModel.rejectCurrentTrip { success, _ ->
                        if (success) {
                            // Runs only when rejectCurrentTrip reports success. popUpTo the
                            // existing Dashboard entry (not inclusive) plus launchSingleTop
                            // returns to it without stacking a second copy.
                            navController.navigate(Routes.Dashboard) {
                                popUpTo(Routes.Dashboard) { inclusive = false }
                                launchSingleTop = true
                            }
                        }
                    }
                },
                modifier = Modifier.align(Alignment.BottomCenter).padding(32.dp).fillMaxWidth().height(56.dp)
            ) {
                Text("Rechazar viaje")
            }
            PrimaryButton(
                onClick = { finishTripAndNavigate(authViewModel, navController) },
                modifier = Modifier.align(Alignment.BottomCenter).padding(start = 32.dp, end = 32.dp, bottom = 100.dp).fillMaxWidth().height(56.dp)
            ) {
                Text("Finalizar viaje")
            }
        }
    }
}
