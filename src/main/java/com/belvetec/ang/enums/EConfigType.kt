package com.belvetec.ang.enums

/** Server types, each with its share-link scheme. */
enum class EConfigType(val protocolScheme: String) {
    VMESS("vmess://"),
    CUSTOM(""),
    SHADOWSOCKS("ss://"),
    VLESS("vless://"),
    TROJAN("trojan://"),
    HYSTERIA2("hysteria2://"),
}
