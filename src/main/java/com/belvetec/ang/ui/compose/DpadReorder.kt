package com.belvetec.ang.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.ScrollableState
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.grid.LazyGridState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.Stable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type

enum class DpadReorderDirection { Up, Down, Left, Right }

/** Which row the remote is moving, if any. */
@Stable
class DpadReorderState {
    var movingKey: Any? by mutableStateOf(null)
        internal set

    fun isMoving(key: Any): Boolean = movingKey == key
}

/**
 * Reorder state for [keys]. Whenever the keys change while a row is moving, [onMoved] gets its
 * key and its new index (-1 when it is gone), to keep it in view and focused.
 */
@Composable
fun rememberSyncedDpadReorderState(
    keys: List<Any>,
    onMoved: suspend (key: Any, index: Int) -> Unit,
): DpadReorderState {
    val state = remember { DpadReorderState() }
    val moved by rememberUpdatedState(onMoved)
    LaunchedEffect(keys) {
        val key = state.movingKey ?: return@LaunchedEffect
        moved(key, keys.indexOf(key))
    }
    return state
}

/** A row that the remote can move: [moveTarget] maps an arrow to the new index, [onMove] moves it. */
class DpadReorderItem(
    val state: DpadReorderState,
    val key: Any,
    val index: Int,
    val count: Int,
    val moveTarget: (Int, DpadReorderDirection) -> Int,
    val onMove: (from: Int, to: Int) -> Unit,
)

private const val LONG_PRESS_MILLIS = 500L

private class EnterPress {
    var focused = false
    var pickedUp = false
}

/**
 * A long press of Enter picks the row up; then the arrows move it and Enter or Back drops it. A
 * short press calls [onClick], as does a touch.
 */
fun Modifier.dpadLongPressToMove(item: DpadReorderItem, onClick: () -> Unit): Modifier = composed {
    val press = remember { EnterPress() }
    // Preview, so the keys are seen before the clickable and the row's navigation; only while the
    // row itself (not one of its buttons) is focused.
    Modifier
        .onPreviewKeyEvent { press.focused && item.onKey(it, press, onClick) }
        .onFocusChanged { press.focused = it.isFocused }
        .clickable(onClick = onClick)
}

private fun DpadReorderItem.onKey(event: KeyEvent, press: EnterPress, onClick: () -> Unit): Boolean {
    val native = event.nativeKeyEvent
    val down = event.type == KeyEventType.KeyDown
    val moving = state.isMoving(key)
    val direction = when (event.key) {
        Key.Enter, Key.NumPadEnter, Key.DirectionCenter -> {
            if (down) {
                if (!moving && !press.pickedUp && (native.repeatCount > 0 || native.isLongPress)) {
                    press.pickedUp = true
                    state.movingKey = key
                }
            } else when {
                press.pickedUp -> press.pickedUp = false
                moving -> state.movingKey = null
                native.eventTime - native.downTime >= LONG_PRESS_MILLIS -> state.movingKey = key
                else -> onClick()
            }
            return true
        }
        Key.Back -> {
            if (moving && !down) state.movingKey = null
            return moving
        }
        Key.DirectionUp -> DpadReorderDirection.Up
        Key.DirectionDown -> DpadReorderDirection.Down
        Key.DirectionLeft -> DpadReorderDirection.Left
        Key.DirectionRight -> DpadReorderDirection.Right
        else -> return false
    }
    if (moving && down) {
        val to = moveTarget(index, direction)
        if (to in 0 until count && to != index) onMove(index, to)
    }
    return moving
}

fun singleColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection): Int = when (direction) {
    DpadReorderDirection.Up -> index - 1
    DpadReorderDirection.Down -> index + 1
    DpadReorderDirection.Left, DpadReorderDirection.Right -> index
}

/** Two columns, even indices first: Left/Right stay in the grid row (mirrored when [rtl]). */
fun twoColumnDpadReorderTarget(index: Int, direction: DpadReorderDirection, rtl: Boolean): Int = when (direction) {
    DpadReorderDirection.Up -> index - 2
    DpadReorderDirection.Down -> index + 2
    else -> {
        val towardSecond = (direction == DpadReorderDirection.Right) != rtl
        when {
            towardSecond && index % 2 == 0 -> index + 1
            !towardSecond && index % 2 == 1 -> index - 1
            else -> index
        }
    }
}

/** Scrolls the moved row at [index] fully into view. */
suspend fun LazyListState.keepDpadReorderItemVisible(key: Any, index: Int) {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    keepVisible(item?.offset, item?.size ?: 0, info.viewportEndOffset - info.afterContentPadding) {
        scrollToItem(index)
    }
}

suspend fun LazyGridState.keepDpadReorderItemVisible(key: Any, index: Int) {
    val info = layoutInfo
    val item = info.visibleItemsInfo.firstOrNull { it.key == key }
    keepVisible(item?.offset?.y, item?.size?.height ?: 0, info.viewportEndOffset - info.afterContentPadding) {
        scrollToItem(index)
    }
}

/** A row that is off screen or cut at the top is scrolled to the top; one cut at the bottom just enough. */
private suspend fun ScrollableState.keepVisible(top: Int?, size: Int, end: Int, scrollToItem: suspend () -> Unit) {
    when {
        top == null || top < 0 -> scrollToItem()
        top + size > end -> scrollBy((top + size - end).toFloat())
    }
}
