/*
 * Derives each list item's key from its index and the row stored there.
 */
package com.belvetec.ang.ui.main

internal class TvProfileListKey(
    private val key: (index: Int, item: ServerRowUiModel) -> Any,
    private val items: List<ServerRowUiModel>
) : Function1<Int, Any> {

    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }

}
