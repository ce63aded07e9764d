/*
 * Imports pasted config text into the selected group and updates UI state by outcome: configs
 * imported directly, only the countSub result, or nothing. On success the import revision counter
 * is bumped and the group tabs are rebuilt. On failure toastResId is set in state and an error
 * toast is shown as well.
 */
package com.belvetec.ang.ui.main

import com.belvetec.ang.R
import com.belvetec.ang.util.LogUtil
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun MainViewModel.importBatchConfigBlock(configText: String) {
    try {
        // count is checked first, so countSub matters only when count is zero.
        val (count, countSub) = dataSource.importBatchConfig(configText, uiState.value.selectedGroupId, true)
        if (count > 0) {
            selectHbtcpImportedGroup(configText)
            _uiState.update {
                it.copy(
                    hbtcpImportRevision = it.hbtcpImportRevision + 1,
                )
            }
            toast(dataSource.getString(R.string.title_import_config_count, count))
            setupGroupTab(true)
        } else if (countSub > 0) {
            val targetGroupId = selectHbtcpImportedGroup(configText)
            // In this branch success means the target group holds servers; if the group is empty,
            // the failure message is stored instead of bumping the revision.
            val hasImportedNodes = dataSource.getServerGuidList(targetGroupId).isNotEmpty()
            _uiState.update {
                if (hasImportedNodes) {
                    it.copy(
                        hbtcpImportRevision = it.hbtcpImportRevision + 1,
                    )
                } else {
                    it.copy(
                        toastResId = R.string.hbtcp_import_failed,
                    )
                }
            }
            if (!hasImportedNodes) toastError(R.string.hbtcp_import_failed)
            setupGroupTab(true)
        } else {
            _uiState.update {
                it.copy(toastResId = R.string.hbtcp_import_failed)
            }
            toastError(R.string.hbtcp_import_failed)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        LogUtil.e("com.hbtcp.client", "Failed to import batch config", e)
        _uiState.update {
            it.copy(toastResId = R.string.hbtcp_import_failed)
        }
        toastError(R.string.toast_failure)
    }
}
