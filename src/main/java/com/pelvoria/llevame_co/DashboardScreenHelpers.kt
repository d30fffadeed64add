/*
 * Helpers for the dashboard and current-offer screens: thin readers and writers over Compose
 * MutableState, broadcast receivers tied to a DisposableEffect, the online-status toggle, and trip
 * finishing. Each register function creates one receiver, registers it with LocalBroadcastManager
 * and returns an onDispose that unregisters that same instance, so it must be called inside a
 * DisposableEffect whose scope is passed in. The toggle checks the model's isOnlineStatusUpdating
 * flag, then calls setOnlineStatus, whose callback launches a snackbar in the given coroutine
 * scope.
 */
package com.pelvoria.llevame_co

import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.navigation.NavController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each accessor below only gets or sets state.value; a read made during composition subscribes the
 * caller to recomposition when that state changes.
 */
internal fun readTripRequests(state: MutableState<List<TripRequest>>): List<TripRequest> = state.value

internal fun readFlagB(state: MutableState<Boolean>): Boolean = state.value

private fun writeLoadingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readBusyFlag(state: MutableState<Boolean>): Boolean = state.value

private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagB(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readText(state: MutableState<String>): String = state.value

internal fun readLabel(state: MutableState<String>): String = state.value

internal fun readCount(state: MutableState<Int>): Int = state.value

internal fun writeCount(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readSelectedIds(state: MutableState<Set<String>>): Set<String> = state.value

private fun readOffer(state: MutableState<OfferRequest>): OfferRequest = state.value

private fun readRefreshingFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeRefreshingFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun readFlagF(state: MutableState<Boolean>): Boolean = state.value

internal fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun Context.registerTripReceiver(
    model: AuthViewModel,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState,
    loadingState: MutableState<Boolean>,
    disposableEffectScope: DisposableEffectScope
): DisposableEffectResult {
    val receiver = DashboardReceiver(model, scope, snackbarState)
    // Both actions go to one DashboardReceiver, so new trip notifications and removed requests are
    // handled by the same object.
    val filter = IntentFilter().apply {
        addAction("TRIP_NOTIFICATION")
        addAction("TRIP_REQUEST_REMOVED")
    }
    LocalBroadcastManager.getInstance(this).registerReceiver(receiver, filter)

    // Opened from a trip notification: refresh once and consume the extra
    val activity = this as? Activity
    // The as? cast yields null for a non-Activity context, so the comparison with true fails and
    // this step is skipped. Removing the extra stops a later run of the effect on the same intent
    // from fetching again for the same notification.
    if (activity?.intent?.getBooleanExtra("from_trip_notification", false) == true) {
        model.fetchTripRequests()
        activity.intent?.removeExtra("from_trip_notification")
    }

    // loadingState is true only for the duration of the fetchTripRequests call itself, which runs
    // on every registration, in addition to any fetch made for a notification launch.
    writeLoadingFlag(loadingState, true)
    model.fetchTripRequests()
    writeLoadingFlag(loadingState, false)
    val context = this
    // The receiver and context are captured here so disposal unregisters exactly the instance
    // registered above.
    return disposableEffectScope.onDispose {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}

// The dashboard's Activo / Inactivo switch: the backend is told, then a snackbar confirms
internal fun AuthViewModel.updateOnlineStatus(online: Boolean, scope: CoroutineScope, snackbarState: SnackbarHostState) {
    if (online) {
        onOnlineRequested(this, isOnlineStatusUpdating, scope, snackbarState)
    } else {
        onOfflineRequested(this, isOnlineStatusUpdating, scope, snackbarState)
    }
}

private fun onOnlineRequested(
    model: AuthViewModel,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState
) {
    // While an update is in flight, a new request is dropped, not queued: a repeated tap does
    // nothing and shows no snackbar.
    if (readBusyFlag(busy)) {
        return
    }
    // The callback gets only a success flag, which is passed through so the snackbar can report
    // failure as well as success; it is shown from a coroutine launched in the caller's scope.
    model.setOnlineStatus(true) { success ->
        notifyOnlineChanged(scope, snackbarState, success)
    }
}

private fun notifyOnlineChanged(scope: CoroutineScope, snackbarState: SnackbarHostState, success: Boolean) {
    scope.launch {
        showActiveStatusSnackbar(snackbarState, success)
    }
}

private fun onOfflineRequested(
    model: AuthViewModel,
    busy: MutableState<Boolean>,
    scope: CoroutineScope,
    snackbarState: SnackbarHostState
) {
    // Same busy check as going online, so either direction is ignored while any status update is
    // pending.
    if (readBusyFlag(busy)) {
        return
    }
    model.setOnlineStatus(false) { success ->
        notifyOfflineChanged(scope, snackbarState, success)
    }
}

private fun notifyOfflineChanged(
    scope: CoroutineScope,
    snackbarState: SnackbarHostState,
    success: Boolean
) {
    scope.launch {
        showInactiveStatusSnackbar(snackbarState, success)
    }
}

/**
 * The refreshing flag is set before and cleared after both fetches, which run in order: trip
 * requests first, then driver info.
 */
private fun refreshDriverInfo(model: AuthViewModel, flag: MutableState<Boolean>) {
    writeRefreshingFlag(flag, true)
    model.fetchTripRequests()
    model.fetchDriverInfo()
    writeRefreshingFlag(flag, false)
}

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
    // This receiver also gets the NavController, and the filter holds only TRIP_NOTIFICATION, so
    // removal broadcasts are not delivered to the current-offer screen.
    val receiver = CurrentOfferReceiver(model, scope, state, controller)
    val filter = IntentFilter().apply {
        addAction("TRIP_NOTIFICATION")
    }
    LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter)
    return effectScope.onDispose {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
    }
}

// Returns to the dashboard once the current trip has been finished successfully.
internal fun finishTripAndNavigate(model: AuthViewModel, controller: NavController) {
    // On failure the callback does nothing here: no navigation and no message.
    model.finishCurrentTrip { success ->
        if (success) controller.navigate("dashboard")
    }
}
