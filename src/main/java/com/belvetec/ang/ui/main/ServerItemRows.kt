/*
 * Draws one server row in two forms: a single line for the list and a stacked column for the grid.
 * Both forms share a layout that marks the selected row, selects on tap and offers edit and remove
 * buttons. Each callback receives only the row's guid, so the caller decides what selecting,
 * editing or removing does.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** The callbacks of a server row, each taking the row's guid. */
internal class ServerRowActions(
    val onSelect: (String) -> Unit,
    val onEdit: (String) -> Unit,
    val onRemove: (String) -> Unit,
)

/**
 * List form: address, type and test delay side by side, 8 dp apart.
 */
@Composable
internal fun ServerItemRow(row: ServerRowUiModel, isSelected: Boolean, actions: ServerRowActions) {
    ServerItemLayout(row, isSelected, actions) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(8.dp), Alignment.CenterVertically) {
            TvProfileAddress(row)
            TvProfileType(row.typeDescription)
            TvProfileTestResult(row.testDelayMillis)
        }
    }
}

/** Grid form: address, type and, with [showTrafficPillsInGridLayout], the test result on their own lines. */
@Composable
internal fun ServerItemColumn(row: ServerRowUiModel, isSelected: Boolean, showTrafficPillsInGridLayout: Boolean, actions: ServerRowActions) {
    ServerItemLayout(row, isSelected, actions) {
        // The address gets a full-width row of its own above the type.
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) { TvProfileAddress(row) }
        TvProfileType(row.typeDescription)
        if (showTrafficPillsInGridLayout) TvProfileTestResult(row.testDelayMillis)
    }
}

@Composable
private fun ServerItemLayout(row: ServerRowUiModel, isSelected: Boolean, actions: ServerRowActions, details: @Composable () -> Unit) {
    // The whole row selects on click; decoration adds nothing, and the selection marker follows
    // isSelected.
    TvProfileRowLayout(
        model = row,
        selected = isSelected,
        interaction = Modifier.clickable { actions.onSelect(row.guid) },
        decoration = Modifier,
        showSelectionMarker = isSelected,
        actions = {
            IconButton(onClick = { actions.onEdit(row.guid) }) {
                // The content descriptions give screen readers a label for each icon button.
                Icon(painterResource(R.drawable.ic_edit_24dp), contentDescription = stringResource(R.string.acc_edit))
            }
            IconButton(onClick = { actions.onRemove(row.guid) }) {
                Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete))
            }
        },
        details = details,
    )
}
