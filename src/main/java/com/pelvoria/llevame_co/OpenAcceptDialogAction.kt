/*
 * Returns a click handler that prepares the accept dialog for one trip, then shows it. Clearing
 * the price keeps the accept button disabled until a price is typed.
 */
package com.pelvoria.llevame_co

import androidx.compose.runtime.MutableState

fun openAcceptDialogAction(
    trip: TripRequest,
    acceptTripId: MutableState<String?>,
    acceptPrice: MutableState<String>,
    acceptMinutes: MutableState<Int?>,
    showAcceptDialog: MutableState<Boolean>
): () -> Unit = {
    acceptTripId.value = trip.id
    acceptPrice.value = ""
    acceptMinutes.value = 5
    showAcceptDialog.value = true
}
