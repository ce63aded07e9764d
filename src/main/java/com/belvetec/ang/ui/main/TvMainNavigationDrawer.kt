/*
 * Lays the drawer panel over the screen content rather than beside it. While drawerState reads
 * Open, a dimmed layer covers the content and a fixed-width panel at the start side lists every
 * MainDestination as a focusable row. Each time the panel appears, and each time resumeCount
 * changes while it is shown, focus goes to the first destination. The panel handles its own keys:
 * the close key or Back calls onClose, Up and Down move between rows, and choosing a row calls
 * onClose and then onNavigate. The drawer only reads drawerState; changing it is left to onClose.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.tv.material3.DrawerState
import androidx.tv.material3.DrawerValue
import com.belvetec.ang.ui.compose.dpadFocusOutline
import com.belvetec.ang.ui.compose.requestFocusWhenReady

/**
 * The app's drawer: [content] fills the screen, and while [drawerState] is open a panel on the
 * start side lists the [MainDestination]s. The key away from the start side, or Back, closes it.
 */
@Composable
fun TvMainNavigationDrawer(
    drawerState: DrawerState,
    resumeCount: Int,
    onClose: () -> Unit,
    onNavigate: (MainDestination) -> Unit,
    content: @Composable () -> Unit,
) {
    // content stays composed underneath the panel, so its state survives while the drawer is open.
    Box(Modifier.fillMaxSize()) {
        content()
        // The panel is in the composition only while the state is Open, so its requesters and
        // focus effect start fresh on every opening.
        if (drawerState.currentValue == DrawerValue.Open) DrawerPanel(resumeCount, onClose, onNavigate)
    }
}

@Composable
private fun DrawerPanel(resumeCount: Int, onClose: () -> Unit, onNavigate: (MainDestination) -> Unit) {
    // The half-transparent black Box fills the screen behind the panel; the Surface inside it sits
    // at the top start corner.
    Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.5f))) {
        val destinations = MainDestination.entries
        // There is one requester per destination, in the same order as destinations. They are
        // remembered for as long as the panel stays composed.
        val focus = remember { destinations.map { FocusRequester() } }
        // Launched on each opening and again on each resume while open
        LaunchedEffect(resumeCount) { requestFocusWhenReady(focus[0]) }
        // The close key points away from the start side: Right in left-to-right layouts, Left in
        // right-to-left ones.
        val closeKey = if (LocalLayoutDirection.current == LayoutDirection.Rtl) Key.DirectionLeft else Key.DirectionRight
        Surface(
            Modifier
                .fillMaxHeight()
                .width(280.dp)
                .onPreviewKeyEvent { event ->
                    val close = event.key == closeKey || event.key == Key.Back
                    // As a preview handler on the panel, this sees keys before the focused row
                    // does. It acts only on key down but returns close for both down and up, so
                    // the matching key up is consumed too and never reaches the content
                    // underneath.
                    if (close && event.type == KeyEventType.KeyDown) onClose()
                    close
                },
            color = MaterialTheme.colorScheme.surface,
            tonalElevation = 4.dp,
        ) {
            Column(Modifier.padding(vertical = 24.dp)) {
                Box(Modifier.padding(horizontal = 24.dp, vertical = 16.dp)) {
                    AppBrandTitle(MaterialTheme.typography.headlineSmall)
                }
                // Rows follow MainDestination.entries order, so focus[index] belongs to the
                // destination drawn at that position.
                destinations.forEachIndexed { index, destination ->
                    Text(
                        stringResource(destination.labelRes),
                        Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 12.dp, vertical = 4.dp)
                            // Up and Down stay inside the panel instead of reaching the screen behind it.
                            .onPreviewKeyEvent { event ->
                                val target = when (event.key) {
                                    Key.DirectionUp -> index - 1
                                    Key.DirectionDown -> index + 1
                                    else -> return@onPreviewKeyEvent false
                                }
                                // getOrNull makes Up on the first row and Down on the last do
                                // nothing, while returning true still consumes the key. For
                                // example, with three destinations, Down on index 2 targets 3,
                                // finds no requester and stays put.
                                if (event.type == KeyEventType.KeyDown) focus.getOrNull(target)?.requestFocus()
                                true
                            }
                            .dpadFocusOutline(focus[index], 24.dp)
                            .clickable {
                                // onClose runs before onNavigate, so the caller gets the close
                                // request before the navigation.
                                onClose()
                                onNavigate(destination)
                            }
                            .padding(horizontal = 16.dp, vertical = 12.dp),
                        style = MaterialTheme.typography.titleMedium,
                    )
                }
            }
        }
    }
}
