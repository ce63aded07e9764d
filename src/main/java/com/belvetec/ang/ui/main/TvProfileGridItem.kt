/*
 * Renders one cell of a lazy grid from a shared row list. The row at the given index goes to the
 * item lambda either directly or inside a reorderable wrapper, depending on whether a reorder
 * state was supplied.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.ReorderableLazyGridState

internal class TvProfileGridItem(
    private val items: List<ServerRowUiModel>,
    private val state: ReorderableLazyGridState?,
    private val item: @Composable (index: Int, row: ServerRowUiModel, reorderableScope: ReorderableCollectionItemScope?, drag: Boolean) -> Unit,
    private val itemModifier: (guid: String) -> Modifier
) {

    @Composable
    fun invoke(scope: LazyGridItemScope, index: Int) {
        val row = items[index]
        // With no reorder state the cell gets a null reorderable scope and drag set to false, so
        // it is drawn as a plain cell that cannot be dragged.
        if (state == null) {
            item(index, row, null, false)
        } else {
            // Rows are keyed by their guid
            scope.ReorderableItem(
                state = state,
                key = row.guid,
                modifier = itemModifier(row.guid),
                content = { drag ->
                    TvProfileItemContent(item, index, row).invoke(this, drag)
                }
            )
        }
    }

}
