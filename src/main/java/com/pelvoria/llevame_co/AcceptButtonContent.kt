package com.pelvoria.llevame_co

import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.pelvoria.llevame_co.ui.PrimaryButtonText

/**
 * While loading, a small 16dp white spinner stands in for the "Ofertar" label, presumably so the
 * button keeps roughly its size.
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
