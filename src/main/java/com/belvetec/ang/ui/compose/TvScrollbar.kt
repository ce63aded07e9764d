/*
 * Modifiers that paint a scrollbar thumb over content for ScrollState, LazyListState and
 * LazyGridState. Each one computes the thumb's start and length as fractions of the drawn height,
 * or null to draw no thumb. scrollbar draws the content first and then a 4dp rounded thumb on the
 * end edge.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

private val ScrollbarThumbColor = Color(0x99808080)

/** Draws a thin thumb on the end edge; nothing when the content fits. */
fun Modifier.verticalScrollbar(state: ScrollState): Modifier = scrollbar {
    // Int.MAX_VALUE is skipped as well as zero, because with that value the fractions below would
    // collapse to nothing useful.
    if (state.maxValue <= 0 || state.maxValue == Int.MAX_VALUE) {
        null
    } else {
        // With height 1000 and maxValue 3000, total is 4000; at value 1500 the thumb starts at
        // 0.375 and is 0.25 long.
        val total = size.height + state.maxValue
        state.value / total to size.height / total
    }
}

fun Modifier.verticalScrollbar(state: LazyListState): Modifier = scrollbar {
    val info = state.layoutInfo
    // The sizes are item counts, not pixels: with 100 items, 10 visible and first 30, the thumb
    // starts at 0.3 with length 0.1.
    lazyThumb(state.canScrollBackward || state.canScrollForward, info.totalItemsCount, info.visibleItemsInfo.size, state.firstVisibleItemIndex)
}

fun Modifier.verticalScrollbar(state: LazyGridState): Modifier = scrollbar {
    val info = state.layoutInfo
    // The grid also counts cells rather than rows, so a row of several cells still moves the thumb
    // by cells.
    lazyThumb(state.canScrollBackward || state.canScrollForward, info.totalItemsCount, info.visibleItemsInfo.size, state.firstVisibleItemIndex)
}

/** Thumb start and length as fractions of the height, from item counts. */
private fun lazyThumb(scrollable: Boolean, total: Int, visible: Int, first: Int): Pair<Float, Float>? =
    if (!scrollable || total == 0) null else first.toFloat() / total to visible.toFloat() / total

private fun Modifier.scrollbar(thumb: DrawScope.() -> Pair<Float, Float>?): Modifier = drawWithContent {
    drawContent()
    val (start, length) = thumb() ?: return@drawWithContent
    val width = 4.dp.toPx()
    drawRoundRect(
        ScrollbarThumbColor,
        Offset(if (layoutDirection == LayoutDirection.Rtl) 0f else size.width - width, start * size.height),
        Size(width, length * size.height),
        CornerRadius(width / 2),
    )
}
