/*
 * Computes a grid cell's span by looking up the row at the index and calling the span lambda with
 * the span scope as its receiver.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class TvProfileGridSpan(
    private val span: LazyGridItemSpanScope.(index: Int, row: ServerRowUiModel) -> GridItemSpan,
    private val items: List<ServerRowUiModel>
) : Function2<LazyGridItemSpanScope, Int, GridItemSpan> {

    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return span(scope, index, items[index])
    }

}
