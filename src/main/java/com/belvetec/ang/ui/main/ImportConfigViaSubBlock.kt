/*
 * Updates configs from one subscription, or from all of them when subId is empty, then toasts a
 * summary chosen from the success, failure and skip counts. Group tabs and the selected guid are
 * refreshed only when some configs came back.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.importConfigViaSubBlock(subId: String) {
    try {
        val result: SubscriptionUpdateResult = if (subId.isEmpty()) {
            dataSource.updateConfigViaSubAll()
        } else {
            // An unknown subId ends the call silently, with no toast.
            val item = dataSource.getSubscriptionItem(subId) ?: return
            dataSource.updateConfigViaSub(SubscriptionCache(subId, item))
        }

        // Example: 3 successes with no failures or skips gives the plural config-count toast,
        // while 2 successes and 1 skip gives the full four-number result.
        if (result.successCount + result.failureCount + result.skipCount == 0) {
            toast(R.string.title_update_subscription_no_subscription)
        } else if (result.successCount > 0 && result.failureCount + result.skipCount == 0) {
            toast(getQuantityString(R.plurals.title_update_config_count, result.configCount, result.configCount))
        } else {
            toast(
                dataSource.getString(
                    R.string.title_update_subscription_result,
                    result.configCount, result.successCount, result.failureCount, result.skipCount
                )
            )
        }

        if (result.configCount > 0) {
            setupGroupTab(true)
            refreshSelectedGuid()
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.hbtcp.client", "Subscription update failed", e)
        toastError(R.string.toast_failure)
    }
}
