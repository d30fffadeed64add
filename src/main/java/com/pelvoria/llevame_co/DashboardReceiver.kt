/*
 * Handles trip broadcasts while the dashboard is shown. An acceptance refreshes driver info and
 * shows a snackbar. Any other notification type, including a missing one, reloads the trip
 * requests. A removal broadcast drops the request it names.
 */
package com.pelvoria.llevame_co

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class DashboardReceiver(
    private val authViewModel: AuthViewModel,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        when (intent?.action) {
            "TRIP_NOTIFICATION" -> {
                val type = intent.getStringExtra("type")
                if (type == "trip_accepted") {
                    authViewModel.fetchDriverInfo()
                    coroutineScope.launch {
                        snackbarHostState.showSnackbar("Su solicitud de viaje fue aceptada!")
                    }
                } else {
                    // This branch also runs when the type extra is absent.
                    authViewModel.fetchTripRequests()
                }
            }
            "TRIP_REQUEST_REMOVED" -> {
                val requestId = intent.getStringExtra("request_id")
                // A removal broadcast without a request_id is ignored.
                if (requestId != null) {
                    authViewModel.removeTripRequestById(requestId)
                }
            }
        }
    }
}
