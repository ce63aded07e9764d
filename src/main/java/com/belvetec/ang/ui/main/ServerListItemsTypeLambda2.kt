package com.belvetec.ang.ui.main

internal class ServerListItemsTypeLambda2(private val items: List<ServerRowUiModel>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The index is looked up in items, but the content type is always null.
        items[index]
        @Suppress("UNCHECKED_CAST")
        val contentType = null as ServerRowUiModel?
        return contentType
    }
}
