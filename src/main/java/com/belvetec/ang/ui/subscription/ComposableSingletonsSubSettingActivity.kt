package com.belvetec.ang.ui.subscription

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource

import com.belvetec.ang.R

/**
 * Singleton composable lambdas for [SubSettingActivity].
 */
object ComposableSingletonsSubSettingActivity {
    /** Label for the OK text button. */
    internal val okButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_ok))
    }

    /** Lambda for the add subscription action icon. */
    internal val addSubscriptionIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_add_24dp),
            contentDescription = stringResource(R.string.acc_add_subscription)
        )
    }

    /** Lambda for the delete action icon. */
    internal val deleteIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_delete_24dp),
            contentDescription = stringResource(R.string.acc_delete)
        )
    }

    /** Lambda for the update subscriptions action icon. */
    internal val updateSubscriptionsIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_restore_24dp),
            contentDescription = stringResource(R.string.acc_update_subscriptions)
        )
    }

    /** Label for the cancel text button. */
    internal val cancelButtonLabel: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(R.string.action_cancel))
    }

    /** Lambda for the edit action icon. */
    internal val editIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_edit_24dp),
            contentDescription = stringResource(R.string.acc_edit)
        )
    }

    /** Lambda for the share action icon. */
    internal val shareIcon: @Composable () -> Unit = {
        Icon(
            painter = painterResource(R.drawable.ic_share_24dp),
            contentDescription = stringResource(R.string.acc_share_subscription)
        )
    }
}
