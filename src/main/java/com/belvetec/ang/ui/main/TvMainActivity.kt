package com.belvetec.ang.ui.main

import androidx.compose.foundation.gestures.LocalBringIntoViewSpec
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import kotlin.math.roundToInt

/**
 * TV variant of the main activity. It only chooses the TV content composable.
 */
class TvMainActivity : BaseMainActivity() {

    /**
     * Chooses the TV screen and supplies it with the TV-only pixel aligned scrolling behavior.
     */
    @Composable
    override fun MainContent(
        viewModel: MainViewModel,
        onAction: (MainAction) -> Unit,
        onNavigate: (MainDestination) -> Unit,
    ) {
        val defaultSpec = LocalBringIntoViewSpec.current
        // Keyed on the inherited spec, so the wrapper is rebuilt only when that spec changes.
        val tvSpec = remember(defaultSpec) { PixelAlignedBringIntoViewSpec(defaultSpec) }
        // Every bring-into-view scroll inside the TV screen, such as one caused by moving focus,
        // uses the wrapped spec.
        CompositionLocalProvider(LocalBringIntoViewSpec provides tvSpec) {
            TvMainScreen(
                mainViewModel = viewModel,
                onAction = onAction,
                onNavigate = onNavigate,
            )
        }
    }

}

/**
 * Rounds a scroll distance to whole pixels.
 */
internal fun pixelAlignedScrollDistance(distance: Float): Float {
    // Ties round upward: 2.5 becomes 3, and -2.5 becomes -2.
    return distance.roundToInt().toFloat()
}
