/*
 * Colours shared by the screens and the primary button, as ARGB values.
 */
package com.pelvoria.llevame_co

import androidx.compose.ui.graphics.Color

val DarkBackground = Color(0xFF181818)
val WarmWhite = Color(0xFFFFF8E7)
val YellowOffer = Color(0xFFFFC107)
