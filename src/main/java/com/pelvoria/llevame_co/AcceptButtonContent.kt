/*
 * Builds the confirm button of the trip offer dialog and the content shown inside it.
 * acceptButtonContent picks between a small white spinner and the "Ofertar" label.
 * AcceptButtonContent draws a TextButton that reads the typed price and selected trip id from
 * state holders shared with the dialog. On a valid tap it sets the busy flag and launches
 * sendTripOffer in the given scope, passing along the same holders and snackbar host.
 */
package com.pelvoria.llevame_co

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvoria.llevame_co.ui.PrimaryButtonText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * isLoading is captured when the lambda is built, so the label only changes when a new lambda is
 * created with the new value.
 */
fun acceptButtonContent(isLoading: Boolean): @Composable () -> Unit = {
    if (isLoading) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp
        )
    } else {
        PrimaryButtonText("Ofertar")
    }
}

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
        // A price such as "12.5" parses to 12.5 and is sent, while text like "abc" gives null and
        // the tap does nothing. The tap also does nothing when no trip id is set.
        androidx.compose.material3.TextButton(
            onClick = {
                val price =
                    acceptPrice.value
                        .toDoubleOrNull()
                if (price != null && acceptTripId.value != null) {
                    // The flag is set before launching, which disables the button through its
                    // enabled check, so a second tap cannot start a duplicate offer.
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
