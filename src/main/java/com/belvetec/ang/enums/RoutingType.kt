package com.belvetec.ang.enums

/** Routing presets, each naming its JSON file in the app's assets. */
enum class RoutingType(val fileName: String) {
    WHITE("custom_routing_white"),
    GLOBAL("custom_routing_global"),
}
