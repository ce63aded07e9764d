/*
 * Keeps the main screen's dialog state and shows whichever dialogs are set after calling content:
 * a pending bulk delete, an open profile dialog, and a QR code when bitmap is present. content
 * receives TvMainDialogActions, whose two callbacks set that state; profile requests go through
 * open, which sends Edit straight to openEditor. Every way of backing out of a profile dialog
 * passes setFocusToRestore a target built from the row's guid and the button that started the
 * chain. A confirmed delete instead passes AfterRemoval with the stored neighbour.
 */
package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.TvActionDialog
import com.belvetec.ang.ui.compose.TvDeleteConfirmDialog
import com.belvetec.ang.ui.compose.TvQRCodeDialog

/** An open profile dialog of [kind], asked for from the row button [origin]. */
private class ProfileDialog(
    val kind: ProfileRowAction,
    val origin: ProfileRowAction,
    val row: ServerRowUiModel,
    val neighbor: String?,
)

/**
 * Holds the main screen's dialogs and hands [content] the actions that open them. Closing a
 * profile dialog gives focus back to the row button it came from.
 */
@Composable
fun TvMainDialogs(
    bitmap: Bitmap?,
    selectedGuid: String?,
    onAction: (MainAction) -> Unit,
    openEditor: (MainAction.EditServer, TvMainFocusTarget.Profile) -> Unit,
    setFocusToRestore: (TvMainFocusTarget?) -> Unit,
    content: @Composable (TvMainDialogActions) -> Unit,
) {
    /**
     * Both values are remembered state, and null means closed. Setting either one recomposes this
     * host, which shows or hides the matching dialog.
     */
    var bulkTarget by remember { mutableStateOf<TvBulkDeleteTarget?>(null) }
    var dialog by remember { mutableStateOf<ProfileDialog?>(null) }

    // Edit opens the editor at once; every other action opens its dialog.
    fun open(kind: ProfileRowAction, origin: ProfileRowAction, row: ServerRowUiModel, neighbor: String?) {
        // Edit never becomes a dialog. The editor opens with a focus target for origin, and dialog
        // becomes null, which also closes a More list that led here.
        dialog = if (kind == ProfileRowAction.Edit) {
            openEditor(MainAction.EditServer(row.guid), TvMainFocusTarget.Profile(row.guid, origin))
            null
        } else {
            ProfileDialog(kind, origin, row, neighbor)
        }
    }

    /**
     * The row callback passes the same action as both kind and origin, because a dialog opened
     * directly from a row button returns focus to that button.
     */
    content(TvMainDialogActions({ bulkTarget = it }) { action, row, neighbor -> open(action, action, row, neighbor) })

    bulkTarget?.let { target ->
        val duplicate = target == TvBulkDeleteTarget.Duplicate
        // One confirm dialog serves both bulk targets; only the message and the MainAction sent
        // differ.
        TvDeleteConfirmDialog(
            stringResource(if (duplicate) R.string.del_duplicate_config_confirm else R.string.del_invalid_config_confirm),
            {
                // The state is cleared before the action is sent, so the next composition no
                // longer shows the dialog whatever the action does.
                bulkTarget = null
                onAction(if (duplicate) MainAction.RemoveDuplicates else MainAction.RemoveInvalid)
            },
            { bulkTarget = null },
        )
    }

    dialog?.let { d ->
        val guid = d.row.guid
        val origin = TvMainFocusTarget.Profile(guid, d.origin)
        // dismiss is shared by every way of backing out of a profile dialog. It closes the dialog
        // and asks for focus on this row's origin button.
        val dismiss = {
            dialog = null
            setFocusToRestore(origin)
        }
        // Only Share and Delete have their own dialogs; More shows the single-column action list.
        // Picking from that list calls open again with d.origin kept, so the follow-up dialog
        // still returns focus to the More button.
        when (d.kind) {
            ProfileRowAction.Share -> TvActionDialog(
                listOf(R.string.acc_qr_code, R.string.action_share_clipboard),
                { stringResource(it) },
                {
                    dismiss()
                    // Any choice other than the QR code label shares to the clipboard.
                    onAction(if (it == R.string.acc_qr_code) MainAction.ShareQRCode(guid) else MainAction.ShareClipboard(guid))
                },
                dismiss,
            )
            ProfileRowAction.Delete -> TvDeleteConfirmDialog(
                stringResource(R.string.del_config_confirm),
                {
                    // Focus is not sent back to origin, whose row is being removed. AfterRemoval
                    // carries origin together with the neighbour guid, which may be null.
                    dialog = null
                    setFocusToRestore(TvMainFocusTarget.AfterRemoval(origin, d.neighbor))
                    onAction(MainAction.RemoveServer(guid))
                },
                dismiss,
                itemName = d.row.remarks,
            )
            else -> TvActionDialog(
                singleColumnProfileActions,
                { stringResource(it.label) },
                { open(it, d.origin, d.row, d.neighbor) },
                dismiss,
            )
        }
    }

    /**
     * The QR dialog stays up as long as the caller passes a bitmap. Closing it only sends
     * CloseQRCode, so the caller must clear bitmap for the dialog to disappear.
     */
    bitmap?.let { TvQRCodeDialog(it) { onAction(MainAction.CloseQRCode) } }
}
