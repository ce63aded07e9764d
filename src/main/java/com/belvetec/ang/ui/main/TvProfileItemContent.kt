package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable
import sh.calvin.reorderable.ReorderableCollectionItemScope

/**
 * Adapts the shared row lambda for a reorderable grid cell or list row, always passing a non-null
 * reorderable scope.
 */
internal class TvProfileItemContent(
    private val item: @Composable (index: Int, row: ServerRowUiModel, reorderableScope: ReorderableCollectionItemScope?, drag: Boolean) -> Unit,
    private val index: Int,
    private val row: ServerRowUiModel
) {

    @Composable
    fun invoke(scope: ReorderableCollectionItemScope, dragging: Boolean) {
        item(index, row, scope, dragging)
    }

}
