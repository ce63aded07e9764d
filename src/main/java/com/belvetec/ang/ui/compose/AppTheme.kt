package com.belvetec.ang.ui.compose

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf

/** Whether the app theme is dark. */
val LocalDarkTheme = staticCompositionLocalOf { false }

enum class InternalNotificationPosition { CENTER, TOP, BOTTOM }

/** The app theme: dark, as suits a TV. */
@Composable
fun AppTheme(content: @Composable () -> Unit) {
    CompositionLocalProvider(LocalDarkTheme provides true) {
        MaterialTheme(colorScheme = darkColorScheme(), content = content)
    }
}
