package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * RowScope receiver fits a Material3 button's content slot.
 */
private val pinnedFetchLambda: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pinned_ca256_action_fetch)) }
/**
 * Top-level so every composition reuses one instance; the labels are still resolved on each
 * composition.
 */
private val deleteIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete)) }
private val saveIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save)) }
