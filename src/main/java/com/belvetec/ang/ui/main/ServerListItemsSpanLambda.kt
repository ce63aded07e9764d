/*
 * Turns a span function that takes the row into the two-argument (scope, index) form a lazy grid
 * expects. It finds the row through items[index].
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class ServerListItemsSpanLambda(private val f: (
LazyGridItemSpanScope,
index: Int,
ServerRowUiModel
) -> GridItemSpan, private val items: List<ServerRowUiModel>): Function2<LazyGridItemSpanScope, Int, GridItemSpan> {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan {
        return f(scope, index, items[index])
    }
}
