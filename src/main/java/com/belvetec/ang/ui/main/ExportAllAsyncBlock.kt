/*
 * Exports the configs of the visible servers to the clipboard and toasts the count, rethrowing
 * cancellation and logging any other error as a failure.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException

internal suspend fun MainViewModel.exportAllAsyncBlock() {
    try {
        // With no group selected and no search, every server is exported; otherwise only the
        // currently filtered servers are exported.
        val keys = if (uiState.value.selectedGroupId.isEmpty() && uiState.value.searchQuery.isEmpty()) {
            dataSource.getServerGuidList("")
        } else {
            currentServers().map { it.guid }
        }
        val count = dataSource.shareNonCustomConfigsToClipboard(keys)
        if (count > 0) {
            toast(dataSource.getString(R.string.title_export_config_count, count))
        } else {
            toastError(R.string.toast_failure)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.hbtcp.client", "Export failed", e)
        toastError(R.string.toast_failure)
    }
}
