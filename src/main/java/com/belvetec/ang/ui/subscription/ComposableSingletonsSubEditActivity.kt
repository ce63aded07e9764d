package com.belvetec.ang.ui.subscription

import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Singleton composable lambdas for [SubEditActivity].
 */
object ComposableSingletonsSubEditActivity {
    /** Lambda for the save action icon. */
    internal val saveIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_fab_check),
            contentDescription = stringResource(R.string.acc_save)
        )
    }

    /** Lambda for the delete action icon. */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }
}
