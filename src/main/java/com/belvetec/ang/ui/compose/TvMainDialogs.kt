/*
 * Builds the Material 3 alert dialogs for the TV interface: a delete confirmation, a QR code
 * viewer and a picker that lists generic options. They all draw their buttons through the private
 * TvDialogButton, which gives each one a fixed-height pill shape and an optional FocusRequester.
 * Each dialog remembers one FocusRequester, hands it to a single button and requests focus from a
 * LaunchedEffect, so remote D-pad users start on a known control. Dismissing a dialog, by back or
 * outside tap, goes to the caller's onDismiss; the dialogs keep no state of their own beyond that
 * requester.
 */
package com.belvetec.ang.ui.compose

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

@Composable
fun TvDeleteConfirmDialog(
    message: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
    itemName: String? = null
) {
    // Attached to Cancel, not Delete, so focus starts on Cancel and pressing select as the dialog
    // opens dismisses it rather than deleting.
    val cancelFocusRequester = remember { FocusRequester() }

    // The remembered requester is the only key, so the focus request runs once when the dialog
    // enters composition and does not run again on recomposition.
    LaunchedEffect(cancelFocusRequester) {
        requestFocusWhenReady(cancelFocusRequester)
    }

    // When itemName is not blank, the text slot appends it after a blank line, so "Delete
    // profile?" with "Home" shows as two paragraphs; a null, empty or whitespace-only name such as
    // "  " leaves message alone.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvDialogButton(
                text = stringResource(R.string.action_delete),
                onClick = onConfirm,
                icon = {
                    Icon(
                        imageVector = Icons.Default.Delete,
                        contentDescription = null
                    )
                }
            )
        },
        dismissButton = {
            TvDialogButton(
                text = stringResource(R.string.action_cancel),
                onClick = onDismiss,
                focusRequester = cancelFocusRequester
            )
        },
        text = {
            val finalMessage = if (!itemName.isNullOrBlank()) {
                "$message\n\n$itemName"
            } else {
                message
            }
            Text(
                text = finalMessage,
                modifier = Modifier.fillMaxWidth(),
                style = MaterialTheme.typography.bodyMedium,
                textAlign = TextAlign.Center
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

@Composable
private fun TvDialogButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    icon: (@Composable () -> Unit)? = null,
    focusRequester: FocusRequester? = null
) {
    // A 24dp corner radius is half of the 48dp height, which rounds the ends fully into a pill;
    // the same radius goes to dpadFocusOutline so its outline follows that shape.
    val shape = RoundedCornerShape(24.dp)
    val buttonModifier = modifier
        .height(48.dp)
        .widthIn(min = 96.dp)
        .dpadFocusOutline(focusRequester, 24.dp)

    // The transparent container with onSurface content draws the button as text on the dialog
    // surface, so the outline from dpadFocusOutline is what marks the focused button.
    Button(
        onClick = onClick,
        modifier = buttonModifier,
        shape = shape,
        colors = ButtonDefaults.buttonColors(
            containerColor = Color.Transparent,
            contentColor = MaterialTheme.colorScheme.onSurface
        ),
        contentPadding = PaddingValues(horizontal = 20.dp, vertical = 0.dp)
    ) {
        icon?.invoke()
        // The spacer is added only when there is an icon, so text-only buttons keep their padding
        // balanced.
        if (icon != null) {
            Spacer(Modifier.width(8.dp))
        }
        // Labels stay on one line and end in an ellipsis when they overflow, so the 48dp height
        // never has to grow.
        Text(
            text = text,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis
        )
    }
}

@Composable
fun TvQRCodeDialog(
    bitmap: android.graphics.Bitmap,
    onDismiss: () -> Unit
) {
    // Close is the dialog's only button, so it takes the requester and gets initial focus.
    val qrFocusRequester = remember { FocusRequester() }

    LaunchedEffect(qrFocusRequester) {
        requestFocusWhenReady(qrFocusRequester)
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TvDialogButton(
                text = stringResource(R.string.action_close),
                onClick = onDismiss,
                focusRequester = qrFocusRequester
            )
        },
        text = {
            Image(
                bitmap = bitmap.asImageBitmap(),
                contentDescription = stringResource(R.string.acc_qr_code),
                modifier = Modifier
                    .fillMaxWidth()
                    .aspectRatio(1f)
            )
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}

@Composable
fun <T : Any> TvActionDialog(
    options: List<T>,
    optionText: @Composable (T) -> String,
    onSelected: (T) -> Unit,
    onDismiss: () -> Unit
) {
    val firstOptionFocusRequester = remember { FocusRequester() }

    LaunchedEffect(firstOptionFocusRequester) {
        // With an empty list no button carries firstOptionFocusRequester, so the focus request is
        // skipped.
        if (options.isNotEmpty()) {
            requestFocusWhenReady(firstOptionFocusRequester)
        }
    }

    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {},
        dismissButton = {
            TvDialogButton(
                text = stringResource(R.string.action_cancel),
                onClick = onDismiss
            )
        },
        text = {
            LazyColumn(
                modifier = Modifier.dpadPopupHorizontalNavigation(onDismiss),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Items are built by index so that the button at index 0 can take the requester.
                items(options.size) { i ->
                    val option = options[i]
                    TvDialogButton(
                        text = optionText(option),
                        onClick = remember(onSelected, option) { { onSelected(option) } },
                        modifier = Modifier.fillMaxWidth(),
                        focusRequester = if (i == 0) firstOptionFocusRequester else null
                    )
                }
            }
        },
        containerColor = MaterialTheme.colorScheme.surface
    )
}
