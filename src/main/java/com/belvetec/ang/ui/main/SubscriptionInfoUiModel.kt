package com.belvetec.ang.ui.main

/** What the subscription card shows; built by [buildSubscriptionInfoUiModel]. */
internal data class SubscriptionInfoUiModel(
    val title: String?,
    val usedBytes: Long,
    val totalBytes: Long,
    val trafficFraction: Float?,
    val expireMillis: Long?,
    val expired: Boolean,
    val supportUrl: String?,
    val webPageUrl: String?,
) {
    /** Nine tenths or more of a capped quota is used. */
    val trafficLow: Boolean get() = (trafficFraction ?: 0f) >= 0.9f
}
