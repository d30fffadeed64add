/*
 * Renders the body of a pull-to-refresh box: a centered white spinner while loading, a centered
 * message when there are no trip requests, and otherwise a full-size scrolling list with one dark
 * card per request. All state comes in as caller-owned MutableState holders that are read during
 * composition, so writing to tripRequests, loadingRequestIds or isLoading elsewhere recomposes
 * this content. The scope, view model, accept-dialog states and snackbar host are not used here;
 * they are passed unchanged to every DashboardAcceptCard.
 */
package com.pelvoria.llevame_co

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

internal class PullToRefreshBoxContent(
    private val tripRequests: MutableState<List<TripRequest>>,
    private val loadingRequestIds: MutableState<Set<String>>,
    private val coroutineScope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val isLoading: MutableState<Boolean>,
    private val acceptTripId: MutableState<String?>,
    private val acceptPrice: MutableState<String>,
    private val acceptMinutes: MutableState<Int>,
    private val showAcceptDialog: MutableState<Boolean>,
    private val snackbarHostState: SnackbarHostState
) {
    @Composable

    operator fun invoke(pullToRefreshBox: BoxScope) {
        // Loading is checked first, so the spinner replaces the list even when requests are
        // already present.
        if (isLoading.value) {
            CircularProgressIndicator(
                modifier = with(pullToRefreshBox) { Modifier.align(Alignment.Center) },
                color = Color.White
            )
        } else if (tripRequests.value.isEmpty()) {
            Text(
                text = "No hay solicitudes de viaje.",
                modifier = with(pullToRefreshBox) { Modifier.align(Alignment.Center) },
                color = Color.White
            )
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize()
            ) {
                // Each card's busy flag is set when its request id is in loadingRequestIds; for
                // example, with ids {"a"} only the card for request "a" gets isLoading = true, and
                // the others stay interactive.
                items(tripRequests.value) { request ->
                    val isProcessing = loadingRequestIds.value.contains(request.id)
                    // The Card supplies the dark background, the 2.dp elevation and the 4.dp
                    // vertical gap between rows, while DashboardAcceptCard draws everything inside
                    // it.
                    Card(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 0.dp, vertical = 4.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF232323)),
                        elevation = CardDefaults.cardElevation(defaultElevation = 2.dp)
                    ) {
                        DashboardAcceptCard(
                            trip = request,
                            isLoading = isProcessing,
                            coroutineScope = coroutineScope,
                            authViewModel = authViewModel,
                            acceptTripId = acceptTripId,
                            acceptPrice = acceptPrice,
                            acceptMinutes = acceptMinutes,
                            showAcceptDialog = showAcceptDialog,
                            snackbarHostState = snackbarHostState
                        )
                    }
                }
            }
        }
    }
}
