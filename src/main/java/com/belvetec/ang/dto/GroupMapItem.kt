package com.belvetec.ang.dto

import com.belvetec.ang.dto.entities.SubscriptionUsageInfo

/** One group tab: a subscription id ("" for all servers), its name and usage. */
data class GroupMapItem(
    val id: String,
    val remarks: String,
    val usageInfo: SubscriptionUsageInfo? = null,
)
