/*
 * Returns a callback that reports the outcome of rejecting a request. It launches in the given
 * scope, so non-suspending code can call it. Each call starts its own coroutine.
 */
package com.pelvoria.llevame_co

import androidx.compose.material3.SnackbarHostState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

fun tripRejectionAction(
    coroutineScope: CoroutineScope,
    snackbarHostState: SnackbarHostState
): (Boolean) -> Unit = { success ->
    coroutineScope.launch {
        val message = if (success) "Solicitud rechazada" else "No se pudo rechazar la solicitud"
        snackbarHostState.showSnackbar(message)
    }
}
