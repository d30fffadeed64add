package com.pelvoria.llevame_co.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

// Dark, as the screens are; a deep red error colour keeps the white text on "Rechazar" readable
@Composable
fun LlevameCoTheme(content: @Composable () -> Unit) {
    // Only error and onError are set; every other colour keeps the darkColorScheme default.
    MaterialTheme(colorScheme = darkColorScheme(error = Color(0xFFC62828), onError = Color.White), content = content)
}
