package com.belvetec.ang.ui.compose

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onKeyEvent
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

enum class DpadHorizontalDirection { Previous, Next }

/** Requests focus frame by frame (about half a second) until the target is laid out; true once it took focus. */
suspend fun requestFocusWhenReady(requester: FocusRequester): Boolean {
    repeat(30) {
        if (requester.requestFocus()) return true
        withFrameNanos { }
    }
    return false
}

/** One target per key, kept across recompositions while the key stays in the list. */
@Composable
fun <T> List<String>.rememberDpadFocusTargets(create: () -> T): Map<String, T> {
    val cache = remember { HashMap<String, T>() }
    return remember(this) {
        cache.keys.retainAll(toSet())
        associateWith { cache.getOrPut(it, create) }
    }
}

@Composable
@JvmName("rememberDpadFocusTargetsFor")
fun <T> rememberDpadFocusTargets(keys: List<String>, create: () -> T): Map<String, T> =
    keys.rememberDpadFocusTargets(create)

/**
 * Focus for lazy rows: [this] holds the requesters of each row. A requester whose row is not
 * composed gets focus after [scrollTo] has brought its row in. False for an unknown requester.
 */
@Composable
fun List<List<FocusRequester>>.rememberLazyDpadFocus(scrollTo: suspend (Int) -> Unit): (FocusRequester) -> Boolean {
    val scope = rememberCoroutineScope()
    val orders by rememberUpdatedState(this)
    val scroll by rememberUpdatedState(scrollTo)
    return remember(scope) {
        { target ->
            val index = orders.indexOfFirst { target in it }
            if (index >= 0 && !target.requestFocus()) {
                scope.launch {
                    scroll(index)
                    requestFocusWhenReady(target)
                }
            }
            index >= 0
        }
    }
}

@Composable
@JvmName("rememberLazyDpadFocusFor")
fun rememberLazyDpadFocus(
    orders: List<List<FocusRequester>>,
    scrollTo: suspend (Int) -> Unit,
): (FocusRequester) -> Boolean = orders.rememberLazyDpadFocus(scrollTo)

/** The neighbour of [current] in [order]; null at the ends or when [current] is absent. */
fun adjacentDpadFocusTarget(
    current: FocusRequester,
    order: List<FocusRequester>,
    direction: DpadHorizontalDirection,
): FocusRequester? {
    val index = order.indexOf(current)
    if (index < 0) return null
    return order.getOrNull(if (direction == DpadHorizontalDirection.Previous) index - 1 else index + 1)
}

internal fun Key.horizontalDirection(): DpadHorizontalDirection? = when (this) {
    Key.DirectionLeft -> DpadHorizontalDirection.Previous
    Key.DirectionRight -> DpadHorizontalDirection.Next
    else -> null
}

/**
 * Key-down handler. Without [preview] it runs after the focused child, so a child's own
 * navigation (a row's buttons) goes first and what it leaves reaches the row.
 */
internal fun Modifier.onDpadKeyDown(preview: Boolean = false, handle: (Key) -> Boolean): Modifier {
    val onKey: (KeyEvent) -> Boolean = { it.type == KeyEventType.KeyDown && handle(it.key) }
    return if (preview) onPreviewKeyEvent(onKey) else onKeyEvent(onKey)
}

/**
 * Attaches [focusRequester] and outlines the focus target that follows (the clickable of a
 * button or row) while it is focused. It adds no focus target of its own.
 */
fun Modifier.dpadFocusOutline(
    focusRequester: FocusRequester? = null,
    cornerRadius: Dp = 8.dp,
    enabled: Boolean = true,
): Modifier = composed {
    var focused by remember { mutableStateOf(false) }
    val color = MaterialTheme.colorScheme.onSurface
    Modifier
        .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
        .onFocusChanged { focused = it.isFocused }
        .then(if (focused && enabled) Modifier.border(3.dp, color, RoundedCornerShape(cornerRadius)) else Modifier)
}

/** Up/Down call [onUp]/[onDown]; the key is consumed when they return true. */
fun Modifier.dpadVerticalFocusNavigation(onUp: () -> Boolean, onDown: () -> Boolean): Modifier =
    onDpadKeyDown { key ->
        when (key) {
            Key.DirectionUp -> onUp()
            Key.DirectionDown -> onDown()
            else -> false
        }
    }

/** Left/Right move to the neighbour of [dpadFocus] in [order]; Left at the start calls [onPrevious]. */
fun Modifier.dpadOrderedFocusNavigation(
    dpadFocus: FocusRequester,
    order: List<FocusRequester>,
    onPrevious: (() -> Unit)? = null,
): Modifier = onDpadKeyDown { key ->
    val direction = key.horizontalDirection() ?: return@onDpadKeyDown false
    val target = adjacentDpadFocusTarget(dpadFocus, order, direction)
    when {
        target != null -> target.requestFocus()
        direction == DpadHorizontalDirection.Previous -> onPrevious?.invoke()
    }
    true
}

/** Top bar in search mode: Left/Right walk [targets], Down calls [onMoveDown]. */
fun Modifier.dpadTopBarFocusNavigation(
    self: FocusRequester,
    targets: List<FocusRequester>,
    onMoveDown: () -> Boolean,
): Modifier = dpadOrderedFocusNavigation(self, targets).dpadVerticalFocusNavigation({ false }, onMoveDown)

/** Left and Right leave a popup: [onMoveLeft] / [onMoveRight]. */
fun Modifier.dpadPopupHorizontalNavigation(
    onMoveLeft: () -> Unit,
    onMoveRight: () -> Unit = onMoveLeft,
): Modifier = onDpadKeyDown { key ->
    when (key) {
        Key.DirectionLeft -> onMoveLeft()
        Key.DirectionRight -> onMoveRight()
        else -> return@onDpadKeyDown false
    }
    true
}

/** Back calls [onBack] on key up; both key events are consumed so no other back handler runs. */
fun Modifier.dpadBackNavigation(enabled: Boolean = true, onBack: () -> Unit): Modifier = onKeyEvent {
    if (!enabled || it.key != Key.Back) return@onKeyEvent false
    if (it.type == KeyEventType.KeyUp) onBack()
    true
}

/** Focusable and clicked by touch or by Enter / D-pad center. */
fun Modifier.dpadClickable(onClick: () -> Unit): Modifier = clickable(onClick = onClick)

/**
 * A row's action button: Left/Right within [order] (Right at the end calls [onNextColumn]),
 * Up/Down to the same button of the row [above] / [below]. Without such a row Up/Down go on to
 * the row's own navigation.
 */
fun Modifier.dpadRowActionNavigation(
    dpadFocus: FocusRequester,
    order: List<FocusRequester>,
    above: FocusRequester?,
    below: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    onNextColumn: (() -> Unit)?,
): Modifier = onDpadKeyDown { key ->
    when (key) {
        Key.DirectionUp -> above?.let(requestFocus) ?: false
        Key.DirectionDown -> below?.let(requestFocus) ?: false
        else -> {
            val direction = key.horizontalDirection() ?: return@onDpadKeyDown false
            val target = adjacentDpadFocusTarget(dpadFocus, order, direction)
            when {
                target != null -> requestFocus(target)
                direction == DpadHorizontalDirection.Next -> onNextColumn?.invoke()
            }
            true
        }
    }
}
