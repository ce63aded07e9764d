/*
 * Holds icons and a section header for editing proxy chain members, each created once so that
 * recompositions reuse the same lambda instances.
 */
package com.belvetec.ang.ui.server

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.belvetec.ang.R

private val deleteIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete)) }
private val saveIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save)) }
/**
 * The add icon carries its own accessibility label, separate from the save and delete labels.
 */
private val addMemberIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_add_24dp), contentDescription = stringResource(R.string.acc_add_member)) }
/**
 * Its LazyItemScope receiver lets this be passed directly as a lazy list item's content, and the
 * end padding stays at zero.
 */
private val membersHeaderLambda: @Composable LazyItemScope.() -> Unit = {
    Text(stringResource(R.string.server_proxy_chain_members), modifier = Modifier.padding(start = 16.dp, top = 8.dp, bottom = 8.dp), style = MaterialTheme.typography.bodyLarge)
}
/**
 * Reuses the delete drawable with a separate remove label, shrunk to 20dp and tinted
 * onSurfaceVariant instead of the default content color.
 */
private val removeIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_remove), modifier = Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant) }
