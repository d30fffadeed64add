/*
 * Two suspend helpers report the result of changing the driver's status, and both use the same
 * failure text. Each one suspends until its snackbar is dismissed, so callers run them inside a
 * coroutine.
 */
package com.pelvoria.llevame_co

import androidx.compose.material3.SnackbarHostState

suspend fun showActiveStatusSnackbar(snackbarHostState: SnackbarHostState, success: Boolean) {
    snackbarHostState.showSnackbar(
        if (success) "Estado: Activo" else "No se pudo actualizar el estado"
    )
}

suspend fun showInactiveStatusSnackbar(snackbarHostState: SnackbarHostState, success: Boolean) {
    snackbarHostState.showSnackbar(
        if (success) "Estado: Inactivo" else "No se pudo actualizar el estado"
    )
}
