/*
 * Holds a subscription's stored settings and usage, pairs a subscription with its storage guid,
 * and carries the usage figures read from response headers.
 */
package com.belvetec.ang.dto.entities

/**
 * lastUpdated stays -1 until an update succeeds.
 */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    var lastUpdated: Long = -1,
    var usageInfo: SubscriptionUsageInfo? = null,
)

data class SubscriptionCache(val guid: String, val subscription: SubscriptionItem)

/** Usage of a subscription; [expire] is in seconds, 0 for none. */
data class SubscriptionUsageInfo(
    val title: String? = null,
    val used: Long = 0,
    val total: Long = 0,
    val expire: Long = 0,
    val supportUrl: String? = null,
    val webPageUrl: String? = null,
)
