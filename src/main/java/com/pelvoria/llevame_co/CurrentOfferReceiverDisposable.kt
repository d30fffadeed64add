/*
 * Gives the dispose step of a DisposableEffect, unregistering the offer receiver from
 * LocalBroadcastManager when the effect leaves composition or restarts.
 */
package com.pelvoria.llevame_co

import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

fun DisposableEffectScope.CurrentOfferReceiverDisposable(
    context: Context,
    receiver: CurrentOfferReceiver
): DisposableEffectResult = onDispose {
    LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
}
