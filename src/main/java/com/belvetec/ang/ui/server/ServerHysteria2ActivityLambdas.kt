/*
 * Supplies the text label for a fetch action button.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Its RowScope receiver matches a Material button's content slot.
 */
private val pinnedFetchLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pinned_ca256_action_fetch)) }
