@file:JvmName("TvMainActivityKt")

package com.belvetec.ang.ui.main

import kotlin.math.roundToInt

/**
 * Rounds a scroll distance to whole pixels.
 */
internal fun pixelAlignedScrollDistance(distance: Float): Float {
    // Ties round upward: 2.5 becomes 3, and -2.5 becomes -2.
    return distance.roundToInt().toFloat()
}
