/*
 * Draws one server row in a reorderable list. The row sits inside ReorderableListItem, which gets
 * the reorder scope and drag flag.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ItemDivider
import com.belvetec.ang.ui.compose.ReorderableListItem
import sh.calvin.reorderable.ReorderableCollectionItemScope

// List entry: draggable row followed by a divider.
@Composable
internal fun ServerListReorderableItem(scope: ReorderableCollectionItemScope, isDragging: Boolean, row: ServerRowUiModel, selectedGuid: String, actions: ServerRowActions) {
    // The Column keeps the divider in the same item as its row.
    Column {
        ReorderableListItem(scope, isDragging) {
            ServerListReorderableRow(row = row, selectedGuid = selectedGuid, actions = actions)
        }
        ItemDivider()
    }
}
