package com.belvetec.ang.ui.main

/**
 * Same index-to-key adapter as ServerListItemsKeyLambda, over its own items list.
 */
internal class ServerListItemsKeyLambda2(private val f: (index: Int, ServerRowUiModel) -> Any, private val items: List<ServerRowUiModel>): (Int) -> Any {
    override fun invoke(index: Int): Any {
        return f(index, items[index])
    }
}
