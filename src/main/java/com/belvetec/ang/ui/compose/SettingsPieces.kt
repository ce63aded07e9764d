/*
 * Shared Compose building blocks for settings-style screens. They include a top bar with a back
 * arrow and optional actions, and a clickable icon row with a title and an optional subtitle.
 * There is a centred name-and-version block, a bottom spacer as tall as the navigation bar inset,
 * and a divider. Two reorderable wrappers pass their item scope, drag flag and content to
 * TvReorderableItem with the same false argument, so list items and grid items go through one
 * implementation.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import sh.calvin.reorderable.ReorderableCollectionItemScope

@Composable
fun AppTopBar(title: String, onBackClick: () -> Unit, actions: @Composable RowScope.() -> Unit = {}) {
    TopAppBar(
        title = { Text(title) },
        navigationIcon = {
            IconButton(onClick = onBackClick) {
                // The description comes from R.string.action_back, so accessibility services can
                // announce the back arrow.
                Icon(painterResource(R.drawable.ic_tv_arrow_back_24dp), contentDescription = stringResource(R.string.action_back))
            }
        },
        actions = actions,
    )
}

/** A clickable (hence focusable) settings row: icon, title and an optional subtitle. */
@Composable
fun SettingsMenuItem(iconRes: Painter, title: String, onClick: () -> Unit, subtitle: String? = null) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A null description marks the icon as decorative; the title text carries the meaning.
        Icon(iconRes, contentDescription = null)
        Column(Modifier.padding(start = 16.dp)) {
            Text(title, style = MaterialTheme.typography.bodyLarge)
            // The subtitle line is left out only when it is null; an empty string still adds an
            // empty Text.
            if (subtitle != null) Text(subtitle, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun VersionInfoBlock(versionName: String, applicationName: String) {
    Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(applicationName, style = MaterialTheme.typography.titleMedium)
        Text(versionName, color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodyMedium)
    }
}

@Composable
fun NavigationBarsSpacer() = Spacer(Modifier.windowInsetsBottomHeight(WindowInsets.navigationBars))

@Composable
fun ItemDivider() = HorizontalDivider()

@Composable
fun ReorderableListItem(scope: ReorderableCollectionItemScope, isDragging: Boolean, content: @Composable () -> Unit) =
    TvReorderableItem(scope, isDragging, false, content)

@Composable
fun ReorderableGridItem(scope: ReorderableCollectionItemScope, isDragging: Boolean, content: @Composable () -> Unit) =
    TvReorderableItem(scope, isDragging, false, content)
