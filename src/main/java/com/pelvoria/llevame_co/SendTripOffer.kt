/*
 * Sends the offer for the selected trip through the view model, then closes the dialog, shows the
 * outcome, clears the accepting flag and reloads driver info.
 */
package com.pelvoria.llevame_co

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sends an "offered" action for the selected trip request, then reports the result and refreshes driver info.
internal fun sendTripOffer(
    authViewModel: AuthViewModel,
    price: Double?,
    acceptTripId: MutableState<String?>,
    acceptMinutes: MutableState<Int>,
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState,
    isAcceptingOffer: MutableState<Boolean>,
    showAcceptDialog: MutableState<Boolean>

) {
    // acceptTripId must be set before this is called, because a null value throws here before any
    // request starts.
    authViewModel.performTripRequestAction(
        acceptTripId.value!!,
        "offered",
        price,
        acceptMinutes.value
    ) { ok ->
        coroutineScope.launch {
            // showSnackbar suspends until the snackbar is dismissed, so isAcceptingOffer is reset
            // only then, while the dialog closes at once below.
            snackbarHostState.showSnackbar(if (ok) "Oferta enviada" else "No se pudo enviar la oferta")
            isAcceptingOffer.value = false
        }
        showAcceptDialog.value = false
        // Driver info is fetched again whether the offer succeeded or failed.
        authViewModel.fetchDriverInfo()
    }
}
