/*
 * Renders one row of a lazy list from a shared row list. The indexed row goes to the item lambda
 * either directly or inside a reorderable wrapper when a list reorder state is supplied.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyListState

internal class TvProfileListItem(
    private val items: List<ServerRowUiModel>,
    private val state: ReorderableLazyListState?,
    private val item: @Composable (index: Int, row: ServerRowUiModel, reorderableScope: ReorderableCollectionItemScope?, drag: Boolean) -> Unit,
    private val itemModifier: (guid: String) -> Modifier
) {

    @Composable
    fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside the bounds of items throws from this lookup before anything is drawn.
        val row = items[index]
        // A null reorder state means the row is drawn with no reorderable scope and drag set to
        // false, so it cannot be dragged.
        if (state == null) {
            item(index, row, null, false)
        } else {
            // Rows are keyed by their guid
            scope.ReorderableItem(
                state = state,
                key = row.guid,
                modifier = itemModifier(row.guid),
                content = { isDragging ->
                    TvProfileItemContent(item, index, row).invoke(this, isDragging)
                }
            )
        }
    }

}
