/*
 * Reacts to trip notification broadcasts while the driver's offer is pending. An acceptance
 * refreshes driver info. A rejection shows a snackbar, clears the current offer and navigates to
 * the dashboard, all inside the supplied scope. Other actions and types are ignored.
 */
package com.pelvoria.llevame_co

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.compose.material3.SnackbarHostState
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

class CurrentOfferReceiver(
    private val authViewModel: AuthViewModel,
    private val coroutineScope: CoroutineScope,
    private val snackbarHostState: SnackbarHostState,
    private val navController: NavController
) : BroadcastReceiver() {
    override fun onReceive(context: Context?, intent: Intent?) {
        // A null intent makes the safe call yield null, so nothing happens.
        if (intent?.action == "TRIP_NOTIFICATION") {
            val type = intent.getStringExtra("type")
            when (type) {
                "trip_accepted" -> {
                    authViewModel.fetchDriverInfo()
                }
                "trip_rejected" -> {
                    coroutineScope.launch {
                        // showSnackbar suspends until the snackbar is dismissed, so clearing and
                        // navigation wait until after the message is gone.
                        snackbarHostState.showSnackbar("Tu oferta fue rechazada.")
                        // The rejected offer is no longer current, so the dashboard does not
                        // reopen it.
                        authViewModel.currentOfferRequest.value = null
                        navController.navigate("dashboard")
                    }
                }
            }
        }
    }
}
