package com.pelvoria.llevame_co

import android.content.Context
import android.content.IntentFilter
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope

// Trip-notification receiver registration and trip-finish handling used by the current-offer screen.

// Listens for "TRIP_NOTIFICATION" broadcasts while the effect is active and unregisters on dispose.
internal fun registerTripReceiver(
    context: Context,
    model: AuthViewModel,
    scope: CoroutineScope,
    state: SnackbarHostState,
    controller: NavController,
    effectScope: DisposableEffectScope
): DisposableEffectResult {
    val receiver = CurrentOfferReceiver(model, scope, state, controller)
    val filter = android.content.IntentFilter().apply {
        addAction("TRIP_NOTIFICATION")
    }
    // LocalBroadcastManager delivers only broadcasts sent through the same app-local manager with
    // the matching action.
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    // Unregistering on dispose stops the receiver from outliving the screen; otherwise each
    // re-entry would add another receiver and one broadcast would be handled several times.
    return effectScope.onDispose {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}

// Returns to the dashboard once the current trip has been finished successfully.
internal fun finishTripAndNavigate(model: AuthViewModel, controller: NavController) {
    // Navigation happens only when the callback reports success; on failure the screen stays put.
    model.finishCurrentTrip { success ->
        if (success) controller.navigate("dashboard")
    }
}
