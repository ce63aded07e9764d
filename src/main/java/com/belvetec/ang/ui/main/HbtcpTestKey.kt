package com.belvetec.ang.ui.main

import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.enums.EConfigType
import java.security.MessageDigest

/** Stable key of a node's connection settings (for CUSTOM its raw config); remarks and subscription don't count. */
fun hbtcpTestKey(profile: ProfileItem, raw: String?): String = with(profile) {
    val settings = if (configType == EConfigType.CUSTOM) listOf(configType, raw)
    else listOf(configType, server, serverPort, password, method, network, security, sni, host, path, flow)
    MessageDigest.getInstance("SHA-256").digest(settings.joinToString("\n") { it?.toString().orEmpty() }.toByteArray())
        .joinToString("") { "%02x".format(it) }
}
