/*
 * Gives primary actions one look: PrimaryButton is a Material 3 Button with a fixed container
 * colour and WarmWhite content, and PrimaryButtonText draws its label in bold WarmWhite.
 */
package com.pelvoria.llevame_co.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.pelvoria.llevame_co.WarmWhite

@Composable
fun PrimaryButton(
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit
) {
    // The enabled state and the modifier pass straight through; only the colours are fixed here.
    Button(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1565C0), contentColor = WarmWhite),
        content = content
    )
}

@Composable
fun PrimaryButtonText(text: String) {
    Text(text, color = WarmWhite, fontWeight = FontWeight.Bold)
}
