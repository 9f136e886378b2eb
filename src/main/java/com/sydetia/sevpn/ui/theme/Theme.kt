/*
 * Holds the app's fixed colours and wraps content in a dark Material 3 scheme.
 */
package com.sydetia.sevpn.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

val backgroundColor1 = Color(0xFF101418)
val foregroundColor1 = Color(0xFFECEFF1)
val foregroundColor2 = Color(0xFFB0BEC5)
val surfaceColor = Color(0xFF78909C)
val positiveColor = Color(0xFF66BB6A)
val negativeColor = Color(0xFFEF5350)

/**
 * Background and surface both use backgroundColor1, so plain surfaces match the screen behind
 * them.
 */
@Composable
fun AppTheme(content: @Composable () -> Unit) = MaterialTheme(
    colorScheme = darkColorScheme(primary = Color(0xFF90CAF9), background = backgroundColor1, surface = backgroundColor1),
    content = content
)
