package com.pelvoria.llevame_co

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Accept button for a trip offer; all state is shared MutableState owned by the caller, so this
 * class only reads and flips it.
 */
internal class AcceptButtonContent(
    private val coroutineScope: CoroutineScope,
    private val authViewModel: AuthViewModel,
    private val acceptPrice: MutableState<String>,
    private val acceptTripId: MutableState<String?>,
    private val isAcceptingOffer: MutableState<Boolean>,
    private val acceptMinutes: MutableState<Int>,
    private val snackbarHostState: SnackbarHostState,
    private val showAcceptDialog: MutableState<Boolean>,
    private val buttonContent: @Composable RowScope.() -> Unit,
) {
    @Composable
    operator fun invoke() {
        androidx.compose.material3.TextButton(
            onClick = {
                val price =
                    acceptPrice.value
                        .toDoubleOrNull()
                if (price != null && acceptTripId.value != null) {
                    // Set before launching so the button disables at once and a second tap cannot
                    // send a duplicate offer.
                    isAcceptingOffer.value = true
                    coroutineScope.launch {
                        sendTripOffer(
                            authViewModel,
                            price,
                            acceptTripId,
                            acceptMinutes,
                            coroutineScope,
                            snackbarHostState,
                            isAcceptingOffer,
                            showAcceptDialog,
                        )
                    }
                }
            },
            enabled = acceptPrice.value.isNotBlank() && !isAcceptingOffer.value,
            content = buttonContent,
        )
    }
}
