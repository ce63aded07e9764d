/*
 * Renders a grid cell as a ServerItemColumn with traffic pills on, selected when the row's guid
 * equals selectedGuid.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable

@Composable
internal fun ServerListRowContent(row: ServerRowUiModel, selectedGuid: String, actions: ServerRowActions) {
    ServerItemColumn(
        row = row,
        isSelected = row.guid == selectedGuid,
        showTrafficPillsInGridLayout = true,
        actions = actions
    )
}
