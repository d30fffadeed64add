/*
 * Keeps the latest trip message as Compose state, so composables reading it recompose when it is
 * set or cleared to null.
 */
package com.pelvoria.llevame_co

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel

class NotificationViewModel : ViewModel() {

    var latestTripMessage: MutableState<String?> = mutableStateOf(null)
        private set

    fun setTripMessage(message: String) {
        latestTripMessage.value = message
    }

    fun clearTripMessage() {
        latestTripMessage.value = null
    }
}
