package com.belvetec.ang.ui.main

internal class TvProfileGridContentType(
    private val items: List<ServerRowUiModel>
) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        // All rows share the default content type
        items[index]
        // Returning null for every row lets any row's composition be reused for any other.
        return null
    }

}
