/*
 * Builds the content lambda for each server grid cell. It looks up the row by index and wraps it
 * in ServerListRowContent, then either passes it to ReorderableItem or draws it directly.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

// Grid cell: the row is wrapped in a draggable item only when reordering is possible.
internal fun ServerListItemsItemContent(items: List<ServerRowUiModel>, canReorder: Boolean, reorderState: ReorderableLazyGridState?, selectedGuid: String, actions: ServerRowActions): @Composable LazyGridItemScope.(Int) -> Unit = { index ->
    val row = items[index]
    val rowBlock: @Composable () -> Unit = {
        ServerListRowContent(
                row = row,
                selectedGuid = selectedGuid,
                actions = actions
            )
    }

    if (canReorder && reorderState != null) {
        // Keyed by row.guid, so the drag state stays with the server, not its index.
        // ReorderableItem then hands its drag flag to ServerListReorderableGridItem.
        ReorderableItem(
                    state = reorderState,
                    key = row.guid
                ) { isDragging ->
                    ServerListReorderableGridItem(this, isDragging, rowBlock)
                }
    } else {
        // Without a reorder state, the same row is drawn with no drag wrapper.
        rowBlock()
    }
}
