package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget

data class MainUiState(
    val groups: List<GroupMapItem> = emptyList(),
    val selectedGroupId: String = "",
    val searchQuery: String = "",
    val selectedGuid: String? = null,
    val isRunning: Boolean = false,
    val status: MainStatus = MainStatus.Disconnected,
    val shareQRCodeBitmap: Bitmap? = null,
    val doubleColumnDisplay: Boolean = false,
    val locateTarget: LocateTarget? = null,
    val hbtcpImportRevision: Int = 0,
    val toastResId: Int? = null,
)

/** The core's state as the status bar shows it. */
sealed interface MainStatus {
    data object Connected : MainStatus
    data object Disconnected : MainStatus
    data class StartFailed(val message: String?) : MainStatus
    /** A test is running; [progress] is e.g. "3/10" for a bulk test. */
    data class Testing(val progress: String = "") : MainStatus
    data class TestResult(val result: ConnectionTestResult) : MainStatus
}

/** The rows of one group. */
data class ServerGroupUiState(val rows: List<ServerRowUiModel> = emptyList()) {
    /** Rows can be reordered only in a real group while no search filters them. */
    fun canReorder(groupId: String, searchQuery: String): Boolean = groupId.isNotEmpty() && searchQuery.isEmpty()
}

/**
 * One server row: [statistics] is host:port, [subscriptionBadge] the first letter of its
 * subscription's name (blank in its own group), [testDelayMillis] 0 untested, negative failed.
 */
data class ServerRowUiModel(
    val guid: String,
    val remarks: String,
    val statistics: String,
    val subscriptionBadge: String,
    val typeDescription: String,
    val testDelayMillis: Long,
)
