/*
 * Passes a grid cell's reorder scope and drag flag to the shared ReorderableGridItem wrapper,
 * which draws the given content inside it.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable
import com.belvetec.ang.ui.compose.ReorderableGridItem
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
internal fun ServerListReorderableGridItem(scope: ReorderableCollectionItemScope, isDragging: Boolean, content: @Composable () -> Unit) {
    ReorderableGridItem(scope, isDragging) {
        content()
    }
}
