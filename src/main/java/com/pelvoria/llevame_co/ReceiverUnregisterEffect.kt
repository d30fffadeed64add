package com.pelvoria.llevame_co

import android.content.BroadcastReceiver
import android.content.Context
import androidx.compose.runtime.DisposableEffectResult
import androidx.localbroadcastmanager.content.LocalBroadcastManager

/**
 * A utility class that ensures the BroadcastReceiver is unregistered when the composable
 * that uses it is removed from the composition
 */
internal class ReceiverUnregisterEffect(
    private val context: Context,
    private val receiver: BroadcastReceiver
) : DisposableEffectResult {
    /**
     * Unregisters from the same LocalBroadcastManager instance the receiver is expected to be
     * registered on.
     */
    override fun dispose() {
        LocalBroadcastManager.getInstance(context)
            .unregisterReceiver(receiver)
    }
}
