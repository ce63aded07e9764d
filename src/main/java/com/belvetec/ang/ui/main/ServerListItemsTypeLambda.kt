/*
 * Content-type lambda that gives every row a null type.
 */
package com.belvetec.ang.ui.main

internal class ServerListItemsTypeLambda(private val items: List<ServerRowUiModel>): (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index.
        items[index]
        return null
    }
}
