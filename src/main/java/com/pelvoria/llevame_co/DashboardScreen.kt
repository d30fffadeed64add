package com.pelvoria.llevame_co

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.pulltorefresh.PullToRefreshBox
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.navigation.NavController
import com.google.firebase.messaging.FirebaseMessaging
import kotlinx.coroutines.launch

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun DashboardScreen(
    authViewModel: AuthViewModel,
    navController: NavController,
    notificationViewModel: NotificationViewModel
) {
    val context = LocalContext.current
    // Reading `.value` during composition subscribes this screen, so any change in the driver info
    // or online status recomposes it.
    val driverInfo = authViewModel.driverInfo.value
    val onlineStatus = authViewModel.onlineStatus.value

    val snackbarHostState = remember { SnackbarHostState() }
    val coroutineScope = rememberCoroutineScope()

    var isInPollingMode by remember { mutableStateOf(false) }
    val isUpdatingOnlineFlag by authViewModel.isOnlineStatusUpdating

    // The dialog's states are shared with the trip request cards, which open it
    val showOfferDialogState = remember { mutableStateOf(false) }
    var showOfferDialog by showOfferDialogState
    val selectedRequestIdState = remember { mutableStateOf<String?>(null) }
    val selectedRequestId by selectedRequestIdState
    val offerPriceState = remember { mutableStateOf("") }
    var offerPrice by offerPriceState
    val offerEtaState = remember { mutableStateOf(5) }
    var offerEta by offerEtaState
    val isLoadingTrips = remember { mutableStateOf(false) }

    val currentOffer by authViewModel.currentOfferRequest
    var isRefreshing by remember { mutableStateOf(false) }
    var isProcessingOffer by remember { mutableStateOf(false) }

    // Keyed on `Unit`, so driver info is fetched once each time the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        authViewModel.fetchDriverInfo()
    }

    // `onlineStatus` has three states. When it is null, the topic subscription is left as it was;
    // only an explicit true or false changes it.
    LaunchedEffect(onlineStatus) {
        if (onlineStatus == true) {
            FirebaseMessaging.getInstance().subscribeToTopic("trips")
        } else if (onlineStatus == false) {
            FirebaseMessaging.getInstance().unsubscribeFromTopic("trips")
        }
    }

    // The observer is registered once, but it reads `isInPollingMode` when each event fires rather
    // than when the observer was created. A resume therefore restarts polling only if the screen
    // is in polling mode at that moment, and any pause stops polling.
    DisposableEffect(Unit) {
        val lifecycleObserver = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME && isInPollingMode) {
                authViewModel.startPolling(context, coroutineScope, snackbarHostState)
            } else if (event == Lifecycle.Event.ON_PAUSE) {
                authViewModel.stopPolling()
            }
        }
        // Only a `LifecycleOwner` context gets the observer. Otherwise no lifecycle events arrive,
        // though leaving the screen still stops polling through `onDispose`.
        val lifecycle = (context as? LifecycleOwner)?.lifecycle
        lifecycle?.addObserver(lifecycleObserver)

        // Remove the observer before stopping polling so that no late resume event can restart
        // polling after this screen has left composition.
        onDispose {
            lifecycle?.removeObserver(lifecycleObserver)
            authViewModel.stopPolling()
        }
    }

    // Trip broadcasts reach DashboardReceiver while this screen shows
    DisposableEffect(Unit) {
        context.registerTripReceiver(authViewModel, coroutineScope, snackbarHostState, isLoadingTrips, this)
    }

    val message = notificationViewModel.latestTripMessage.value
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
        // Any recomposition that changes `currentOffer` reruns this effect. The route check stops
        // a second "currentOffer" entry from being pushed while that screen is already showing.
        if (currentOffer != null && navController.currentDestination?.route != "currentOffer") {
            navController.navigate("currentOffer")
        }
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF181818)),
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
                // Both radio buttons stay unselected while `driverInfo` or its `online` value is
                // null. Neither state is shown until the server's value is known.
                val estaActivo = driverInfo?.online == true
                RadioButton(
                    selected = estaActivo,
                    onClick = {
                        if (!isUpdatingOnlineFlag) {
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
                // The manual refresh also reloads driver info so that credits and online status
                // shown above match the new request list.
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

            Box(modifier = Modifier.weight(1f)) {
                PullToRefreshBox(
                    isRefreshing = isRefreshing,
                    onRefresh = {
                        authViewModel.fetchTripRequestsWithRefreshingState { isRefreshing = it }
                    },
                    modifier = Modifier.fillMaxSize()
                ) {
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
        SnackbarHost(hostState = snackbarHostState, modifier = Modifier.align(Alignment.BottomCenter))
    }

    // The dialog needs both a request id and the show flag. Clearing either one hides it.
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
                        // ETA is limited to these three choices, and 5 is the default set when the
                        // dialog opens.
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
                            coroutineScope.launch { snackbarHostState.showSnackbar("Ingresa un precio válido.") }
                            return@Button
                        }

                        coroutineScope.launch {
                            // Clear the processing flag before any snackbar is shown.
                            // `showSnackbar` suspends until the snackbar is dismissed, so clearing
                            // it afterwards would keep the button disabled that long.
                            isProcessingOffer = true
                            val acceptResult = authViewModel.acceptTripTest(requestId, formattedPrice, offerEta)
                            isProcessingOffer = false
                            // The dialog closes only on success. On failure it stays open with the
                            // same price and ETA, so the driver can retry.
                            if (acceptResult.isSuccess) {
                                showOfferDialog = false
                                snackbarHostState.showSnackbar("Oferta enviada exitosamente.")
                            } else {
                                // Show the failure's own message when it has one, and a generic
                                // text otherwise.
                                snackbarHostState.showSnackbar(acceptResult.exceptionOrNull()?.message ?: "Error desconocido al enviar oferta.")
                            }
                        }
                    },
                    enabled = !isProcessingOffer
                ) {
                    if (isProcessingOffer) {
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
