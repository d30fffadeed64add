/*
 * Closed set of UI states; only Success and Error carry text.
 */
package com.pelvoria.llevame_co

sealed interface UiState {
    object Initial : UiState
    object Loading : UiState
    data class Success(val outputText: String) : UiState
    data class Error(val errorMessage: String) : UiState
}
