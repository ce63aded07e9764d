/*
 * Draws the group tabs as a horizontally scrolling row and turns D-pad keys on each tab into focus
 * moves along focusOrder, which holds one requester per tab in the same order as groups. When
 * focus lands on a tab that is not selected, onSelect is called, so stepping along the row changes
 * the group without a click; clicking calls onSelect as well. Pressing the start-side key on the
 * first tab goes to onOpenDrawer, and Up goes to onUp. Under a right-to-left layout the start and
 * end keys are swapped, so they match what the user sees.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.ui.compose.dpadFocusOutline

/**
 * The row of group tabs. Focusing or clicking a tab selects its group; the key towards the start
 * side on the first tab opens the drawer for it, and Up goes to [onUp].
 */
@Composable
fun TvGroupTabBar(
    groups: List<GroupMapItem>,
    viewModel: MainViewModel,
    selectedIndex: Int,
    listState: LazyListState,
    focusOrder: List<FocusRequester>,
    requestFocus: (FocusRequester) -> Boolean,
    onOpenDrawer: (groupId: String) -> Unit,
    onUp: () -> Boolean,
    onSelect: (groupId: String) -> Unit,
) {
    // In a right-to-left layout the row starts on the right, so Right means previous. For example,
    // Right on tab 2 moves to tab 1.
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    val previousKey = if (rtl) Key.DirectionRight else Key.DirectionLeft
    val nextKey = if (rtl) Key.DirectionLeft else Key.DirectionRight
    val shape = RoundedCornerShape(20.dp)
    // listState belongs to the caller, so the caller can read and drive the row's scroll position.
    LazyRow(
        Modifier.fillMaxWidth(),
        listState,
        PaddingValues(horizontal = 48.dp, vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Items are keyed by group id, so each tab's state stays with its group when the list
        // changes. LazyRow rejects duplicate keys, so ids must be unique.
        itemsIndexed(groups, key = { _, group -> group.id }) { index, group ->
            val selected = index == selectedIndex
            Text(
                group.remarks,
                Modifier
                    .onPreviewKeyEvent { event ->
                        val down = event.type == KeyEventType.KeyDown
                        // Previous and next are consumed on both key down and key up, but they act
                        // only on down. One press therefore moves focus once, and the key up
                        // reaches no other handler.
                        when (event.key) {
                            previousKey -> {
                                // For index 0, getOrNull(-1) returns null, so the elvis opens the
                                // drawer for this tab's group. On any other tab a neighbour
                                // exists, and its requestFocus result never triggers the elvis.
                                if (down) focusOrder.getOrNull(index - 1)?.let(requestFocus) ?: onOpenDrawer(group.id)
                                true
                            }
                            // The last tab keeps focus.
                            nextKey -> {
                                // The handler returns true even when getOrNull finds no next tab,
                                // which stops Compose's own focus search from moving focus
                                // sideways.
                                if (down) focusOrder.getOrNull(index + 1)?.let(requestFocus)
                                true
                            }
                            // Up is consumed only on key down and only when onUp reports it
                            // handled. Otherwise the event goes on to default focus handling.
                            Key.DirectionUp -> down && onUp()
                            else -> false
                        }
                    }
                    .onFocusChanged { if (it.isFocused && !selected) onSelect(group.id) }
                    .dpadFocusOutline(focusOrder[index], 20.dp)
                    .clickable { onSelect(group.id) }
                    .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.2f) else Color.Transparent, shape)
                    .padding(horizontal = 20.dp, vertical = 8.dp),
                color = if (selected) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurface,
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }
}
