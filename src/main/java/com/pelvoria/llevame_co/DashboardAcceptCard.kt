/*
 * Renders one trip request inside a caller's column: its origin, destination, status and vehicle
 * type, then a row of two equal-width buttons. Accepting does not reach the view model here; it
 * writes the trip's id and price into state held by the caller and raises the flag that shows the
 * accept dialog, so acceptance completes wherever that dialog is handled. Rejecting launches a
 * coroutine on the given scope that calls the view model's trip request action with "reject",
 * handing it a result callback built by tripRejectionAction from the scope and snackbar host.
 * While isLoading is true, both buttons are disabled and show spinners instead of labels.
 */
package com.pelvoria.llevame_co

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvoria.llevame_co.ui.PrimaryButton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Content of a trip request card: trip details plus accept / reject buttons
@Composable
internal fun ColumnScope.DashboardAcceptCard(
    trip: TripRequest,
    isLoading: Boolean,
    coroutineScope: CoroutineScope,
    authViewModel: AuthViewModel,
    acceptTripId: MutableState<String?>,
    acceptPrice: MutableState<String>,
    acceptMinutes: MutableState<Int>,
    showAcceptDialog: MutableState<Boolean>,
    snackbarHostState: SnackbarHostState,
) {
    Column(modifier = Modifier.padding(12.dp)) {
        Text("Desde: " + trip.origin, color = Color.White)
        Text("Hasta: " + trip.destination, color = Color.White)
        Text("Estado: " + trip.status, color = Color.White)
        Text("Tipo de veh\u00edculo: " + trip.vehicleType, color = Color.White)
        Spacer(modifier = Modifier.height(8.dp))
        Row {
            PrimaryButton(
                onClick = remember(trip) {
                    {
                        acceptTripId.value = trip.id
                        // A trip with no price leaves the dialog's price field empty instead of
                        // showing "null"; a price of 12.5 arrives as "12.5".
                        acceptPrice.value = trip.price?.toString() ?: ""
                        // The id and price are set before the flag so the dialog already has this
                        // trip's values when it opens.
                        showAcceptDialog.value = true
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .padding(vertical = 8.dp),
                enabled = !isLoading,
                content = {
                    if (isLoading) {
                        // The spinner replaces the label only while isLoading is true; the button
                        // is also disabled then, so it cannot be pressed twice.
                        CircularProgressIndicator(
                            modifier = Modifier
                                .size(16.dp),
                            color = Color.White,
                            strokeWidth = 2.dp
                        )
                    } else {
                        Text(
                            "Aceptar",
                            color = Color.White,
                            fontSize = MaterialTheme.typography.titleLarge.fontSize,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
            )
            // Both buttons use weight(1f), so after this 8dp gap each takes half of the remaining
            // row width.
            Spacer(modifier = Modifier.width(8.dp))
            Button(
                onClick = remember(coroutineScope, authViewModel, trip) {
                    {
                        // performTripRequestAction is called inside launch, so the click handler
                        // only starts the work and returns at once.
                        coroutineScope.launch {
                            // A null trip id is passed as an empty string, and the outcome is
                            // reported only through the onResult callback, not through a return
                            // value.
                            authViewModel.performTripRequestAction(trip.id ?: "", "reject", onResult = tripRejectionAction(coroutineScope, snackbarHostState))
                        }
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .height(56.dp)
                    .padding(vertical = 8.dp),
                enabled = !isLoading,
                shape = MaterialTheme.shapes.large,
                colors = ButtonDefaults.buttonColors(
                    containerColor = MaterialTheme.colorScheme.error,
                    contentColor = Color.White
                ),
                elevation = ButtonDefaults.buttonElevation(defaultElevation = 8.dp)
            ) {
                // Same loading swap as the accept button, so both buttons change state together
                // from the single isLoading flag.
                if (isLoading) {
                    CircularProgressIndicator(
                        modifier = Modifier
                            .size(16.dp),
                        color = Color.White,
                        strokeWidth = 2.dp
                    )
                } else {
                    Text(
                        "Rechazar",
                        color = Color.White,
                        fontSize = MaterialTheme.typography.titleLarge.fontSize,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
        }
    }
}
