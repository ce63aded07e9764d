package com.belvetec.ang.ui.main

/**
 * Actions used by the TV dialogs.
 */
class TvMainDialogActions(
    val bulkDelete: (TvBulkDeleteTarget) -> Unit,
    val profileAction: (ProfileRowAction, ServerRowUiModel, String?) -> Unit,
)
