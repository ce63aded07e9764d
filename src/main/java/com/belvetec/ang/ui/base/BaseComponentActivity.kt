/*
 * The base for Compose activities: onCreate sets content that wraps the subclass's ScreenContent
 * in AppTheme, inside a full-size Box that also holds AppNotificationBridge.
 */
package com.belvetec.ang.ui.base

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.belvetec.ang.ui.compose.AppNotificationBridge
import com.belvetec.ang.ui.compose.AppTheme

/** An activity whose content is [ScreenContent] in the app theme, under the notification bar. */
abstract class BaseComponentActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            AppTheme {
                Box(Modifier.fillMaxSize()) {
                    ScreenContent()
                    // As the later child of the Box, the bridge draws above the screen content.
                    AppNotificationBridge()
                }
            }
        }
    }

    @Composable
    abstract fun ScreenContent()
}
