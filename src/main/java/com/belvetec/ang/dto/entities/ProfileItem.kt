package com.belvetec.ang.dto.entities

import com.belvetec.ang.enums.EConfigType

/** One stored server. [password] is the uuid for vmess and vless, [method] the cipher for ss. */
data class ProfileItem(
    val configType: EConfigType = EConfigType.VMESS,
    var subscriptionId: String = "",
    var remarks: String = "",
    var server: String? = null,
    var serverPort: String? = null,
    var password: String? = null,
    var method: String? = null,
    var network: String? = null,
    var security: String? = null,
    var sni: String? = null,
    var host: String? = null,
    var path: String? = null,
    var flow: String? = null,
)
