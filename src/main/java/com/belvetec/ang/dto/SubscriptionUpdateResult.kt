package com.belvetec.ang.dto

/** Counts of one subscription update run: configs imported, subscriptions updated, failed and skipped. */
data class SubscriptionUpdateResult(
    val configCount: Int = 0,
    val successCount: Int = 0,
    val failureCount: Int = 0,
    val skipCount: Int = 0,
)
