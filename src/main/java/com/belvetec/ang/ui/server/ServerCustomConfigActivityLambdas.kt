/*
 * Holds icon slot lambdas created once when the file loads, so every recomposition receives the
 * same lambda instance.
 */
package com.belvetec.ang.ui.server

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * These values are file-private, so values with the same names in sibling files of this package
 * don't clash.
 */
private val deleteIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_delete_24dp), contentDescription = stringResource(R.string.acc_delete)) }
private val saveIconLambda: @Composable () -> Unit = { Icon(painterResource(R.drawable.ic_fab_check), contentDescription = stringResource(R.string.acc_save)) }
