/*
 * Turns an (index, row) key function into the (Int) -> Any key lambda by looking up items[index].
 */
package com.belvetec.ang.ui.main

internal class ServerListItemsKeyLambda(private val f: (index: Int, ServerRowUiModel) -> Any, private val items: List<ServerRowUiModel>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return f(index, items[index])
    }
}
