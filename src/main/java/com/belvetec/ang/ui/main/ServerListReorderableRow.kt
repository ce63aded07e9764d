/*
 * Renders a list row and marks it selected when its guid equals selectedGuid.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.Composable

@Composable
internal fun ServerListReorderableRow(row: ServerRowUiModel, selectedGuid: String, actions: ServerRowActions) {
    ServerItemRow(row = row, isSelected = row.guid == selectedGuid, actions = actions)
}
