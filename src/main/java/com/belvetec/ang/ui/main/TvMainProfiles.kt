/*
 * Compose pieces for a TV screen that lists the server profiles of one group. The group layout can
 * overlay a subscription banner at the top, and it moves the content down by the banner's measured
 * height. The collection draws the rows either as one column or as a two-column grid, with
 * optional drag reordering. Item keys (row guids) become MoveServer actions, and a pending locate
 * target is scrolled into view through the scroll state and then reported as handled. The smaller
 * composables draw the pieces of a row: the marker, the title, the badge, the statistics, the type
 * and the delay.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.itemsIndexed
import androidx.compose.foundation.lazy.grid.rememberLazyGridState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.layout.onSizeChanged

import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.ui.compose.ColorConfigType
import com.belvetec.ang.ui.compose.ColorFabActive
import com.belvetec.ang.ui.compose.ColorPing
import com.belvetec.ang.ui.compose.ColorPingRed
import com.belvetec.ang.ui.compose.verticalScrollbar

import java.util.Locale

import kotlin.ranges.coerceAtLeast

import sh.calvin.reorderable.ReorderableCollectionItemScope
import sh.calvin.reorderable.ReorderableItem
import sh.calvin.reorderable.rememberReorderableLazyGridState
import sh.calvin.reorderable.rememberReorderableLazyListState

@Composable
internal fun rememberTvProfileScrollState(): TvProfileScrollState {
    // Both the list state and the grid state are always remembered, so each one keeps its own
    // scroll position when the display switches between one and two columns.
    val list = rememberLazyListState()
    val grid = rememberLazyGridState()
    // Keyed on both states, so a new holder is made only when one of those state instances
    // changes.
    return remember(list, grid) { TvProfileScrollState(list, grid) }
}

@Composable
internal fun TvProfileGroupLayout(
    group: GroupMapItem,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    headerModifier: Modifier,
    actionButton: @Composable (contentDescriptionResId: Int, testTag: String, isPrimaryAction: Boolean, onClick: () -> Unit) -> Unit,
    content: @Composable (PaddingValues) -> Unit,
) {
    val usageInfo = group.usageInfo
    val density = LocalDensity.current
    val layoutDirection = LocalLayoutDirection.current
    // The banner height in pixels is reset to 0 when the group changes. On the first frame the
    // content has no extra offset; onSizeChanged then writes the real height and the content is
    // padded on recomposition.
    var bannerHeightPx by remember(group.id) { mutableIntStateOf(0) }
    Box(Modifier.fillMaxSize()) {
        // Content is pushed below the subscription banner when one is shown
        content(
            if (usageInfo == null) {
                contentPadding
            } else {
                // Start and end are resolved for the current layout direction because this
                // constructor takes absolute start/end. For example, a top of 16dp and a banner of
                // 240px at density 2 give a top padding of 16dp + 120dp = 136dp.
                PaddingValues(
                    start = contentPadding.calculateStartPadding(layoutDirection),
                    top = contentPadding.calculateTopPadding() + with(density) { bannerHeightPx.toDp() },
                    end = contentPadding.calculateEndPadding(layoutDirection),
                    bottom = contentPadding.calculateBottomPadding(),
                )
            },
        )
        if (usageInfo != null) {
            // The banner uses the same start, top and end insets as the content, with no bottom
            // padding, so the content's extra top padding equals the banner's own height.
            // headerModifier is applied after the size is measured.
            SubscriptionInfoCard(
                usageInfo,
                group.remarks,
                { onAction(MainAction.OpenSubscriptionLink(it)) },
                { onAction(MainAction.UpdateGroupSubscription(group.id)) },
                Modifier
                    .align(Alignment.TopCenter)
                    .padding(
                        start = contentPadding.calculateStartPadding(layoutDirection),
                        top = contentPadding.calculateTopPadding(),
                        end = contentPadding.calculateEndPadding(layoutDirection),
                        bottom = 0.dp,
                    ).onSizeChanged { bannerHeightPx = it.height }
                    .then(headerModifier),
                actionButton,
            )
        }
    }
}

@Composable
internal fun TvProfileCollection(
    group: GroupMapItem,
    groupState: ServerGroupUiState,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    contentPadding: PaddingValues,
    onAction: (MainAction) -> Unit,
    itemModifier: (String) -> Modifier,
    item: @Composable (index: Int, row: ServerRowUiModel, reorderable: ReorderableCollectionItemScope?, selected: Boolean) -> Unit,
) {
    val rows = groupState.rows
    // When reordering is off, the reorderable state below is null and the item lambda gets a null
    // reorder scope.
    val reorderEnabled = groupState.canReorder(group.id, uiState.searchQuery)
    // Only a locate target for this group is acted on; targets for other groups are ignored here.
    var pendingLocateTarget = uiState.locateTarget?.takeIf { it.groupId == group.id }
    val doubleColumn = uiState.doubleColumnDisplay
    // Remembered on scroll and doubleColumn so the reveal call targets the layout that is
    // currently shown.
    val reveal: suspend (Int) -> Unit = remember(scroll, doubleColumn) { { index -> scroll.reveal(index, doubleColumn) } }
    LocateTargetEffect(pendingLocateTarget, rows, doubleColumn, onAction, reveal)

    if (uiState.doubleColumnDisplay) {
        val gridState = scroll.grid
        val grid = if (reorderEnabled) {
            // The from and to keys are the row guids set by itemsIndexed below, so moveServer gets
            // guids.
            rememberReorderableLazyGridState(gridState) { from, to -> moveServer(onAction, group, from.key, to.key) }
        } else {
            null
        }
        // There are always exactly two fixed columns, and the scrollbar follows the same grid
        // state that is used for reveal and reordering.
        LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize().verticalScrollbar(gridState), gridState, contentPadding = contentPadding) {
            // Guid keys let the reorder state and item state follow a row when it moves. Guids
            // must be unique within rows, because lazy layouts reject duplicate keys.
            itemsIndexed(rows, key = { _, row -> row.guid }) { index, row ->
                TvProfileGridItem(rows, grid, item, itemModifier).invoke(this, index)
            }
        }
    } else {
        val listState = scroll.list
        val list = if (reorderEnabled) {
            rememberReorderableLazyListState(listState) { from, to -> moveServer(onAction, group, from.key, to.key) }
        } else {
            null
        }
        LazyColumn(Modifier.fillMaxSize().verticalScrollbar(listState), listState, contentPadding = contentPadding) {
            itemsIndexed(rows, key = { _, row -> row.guid }) { index, row ->
                TvProfileListItem(rows, list, item, itemModifier).invoke(this, index)
            }
        }
    }
}

/**
 * Reorder keys arrive as Any. A move is sent only when both keys are Strings, and any other key
 * pair is dropped without an action.
 */
private fun moveServer(
    onAction: (MainAction) -> Unit,
    group: GroupMapItem,
    from: Any,
    to: Any,
) {
    if (from is String && to is String) {
        onAction(MainAction.MoveServer(group.id, from, to))
    }
}

@Composable
private fun LocateTargetEffect(
    target: LocateTarget?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    onAction: (MainAction) -> Unit,
    reveal: suspend (Int) -> Unit,
) {
    // With no target, no effect is started at all.
    target ?: return
    // The effect restarts when the target, the rows or the layout mode change. If the target's
    // guid is not in rows yet, it returns without handling the target and tries again when rows
    // change.
    LaunchedEffect(target, rows, doubleColumn) {
        val index = rows.indexOfFirst { it.guid == target.serverGuid }
        if (index < 0) return@LaunchedEffect
        reveal(index)
        // The target is reported as handled only after the scroll finishes, so a cancelled effect
        // leaves the target pending.
        onAction(MainAction.LocateHandled(target))
    }
}

/**
 * Chooses the action to return to. In grid mode the answer is always More. In a single column,
 * More becomes Edit because that list has no More, so (Share, false) gives Share and (More, false)
 * gives Edit.
 */
internal fun profileReturnAction(action: ProfileRowAction, doubleColumn: Boolean): ProfileRowAction = when {
    doubleColumn -> ProfileRowAction.More
    action == ProfileRowAction.More -> ProfileRowAction.Edit
    else -> action
}

/**
 * The inline row actions offered in single-column mode.
 */
internal val singleColumnProfileActions = listOf(
    ProfileRowAction.Share,
    ProfileRowAction.Edit,
    ProfileRowAction.Delete,
)

/**
 * Grid rows offer only the More action.
 */
internal val gridProfileActions = listOf(ProfileRowAction.More)

@Composable
internal fun TvProfileRowLayout(
    model: ServerRowUiModel,
    selected: Boolean,
    interaction: Modifier,
    decoration: Modifier,
    showSelectionMarker: Boolean,
    actions: @Composable RowScope.() -> Unit,
    details: @Composable () -> Unit,
) {
    val layoutDirection = LocalLayoutDirection.current
    // The selected state is exposed to accessibility as a state description only when the row is
    // selected; otherwise none is set.
    val selectedDescription = if (selected) stringResource(R.string.acc_selected_server) else null
    Row(
        Modifier
            .fillMaxWidth()
            .semantics(mergeDescendants = false) {
                if (selectedDescription != null) stateDescription = selectedDescription
            }.then(decoration)
            .drawBehind {
                // The bar is inset 10dp from the top and bottom. An 80dp row gets a 60dp bar, and
                // rows shorter than 20dp get a height of 0 through the coercion.
                if (showSelectionMarker) {
                    // Vertical marker bar on the start edge
                    val markerWidth = 4.dp.toPx()
                    val markerVerticalInset = 10.dp.toPx()
                    val markerStartInset = 6.dp.toPx()
                    // In RTL the bar is mirrored to the right edge. For example, on a 300px-wide
                    // row at density 1 it starts at 300 − 6 − 4 = 290px.
                    val markerX = if (layoutDirection == LayoutDirection.Rtl) size.width - markerStartInset - markerWidth else markerStartInset
                    drawRect(
                        color = ColorFabActive,
                        topLeft = Offset(markerX, markerVerticalInset),
                        size = Size(markerWidth, (size.height - markerVerticalInset * 2).coerceAtLeast(0f)),
                    )
                }
            }.then(interaction),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        // The 10dp spacer equals the marker's start inset plus its width (6dp + 4dp), so the text
        // never overlaps the bar.
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f).padding(start = 8.dp, top = 8.dp, end = 12.dp, bottom = 8.dp)) {
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // The title takes the remaining width through weight, so the actions keep their
                // natural size at the end. Long titles wrap to two lines and are then cut with an
                // ellipsis.
                Text(
                    text = model.remarks,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.bodyLarge.copy(lineBreak = LineBreak.Paragraph),
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
                actions()
            }
            details()
        }
    }
}

@Composable
internal fun RowScope.TvProfileAddress(model: ServerRowUiModel) {
    SubscriptionBadge(model.subscriptionBadge)
    // The gap is added only when the badge is not blank, which matches SubscriptionBadge drawing
    // nothing for a blank badge.
    if (model.subscriptionBadge.isNotBlank()) Spacer(Modifier.width(8.dp))
    Text(
        text = model.statistics,
        modifier = Modifier.weight(1f),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
internal fun TvProfileType(type: String) {
    Text(
        text = type,
        color = ColorConfigType,
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}

@Composable
private fun SubscriptionBadge(badge: String) {
    // A blank badge returns early, so nothing is drawn and no space is taken.
    if (badge.isBlank()) return
    Box(
        Modifier
            .size(24.dp)
            .clip(CircleShape)
            .background(MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = badge.uppercase(Locale.ROOT),
            color = MaterialTheme.colorScheme.primary,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

@Composable
internal fun TvProfileTestResult(delayMillis: Long) {
    // A delay of 0 shows empty text. Any other value, negative ones included, is formatted through
    // the resource, and negative values are drawn in ColorPingRed.
    val text = if (delayMillis == 0L) "" else stringResource(R.string.server_test_delay_value, delayMillis)
    Text(
        text = text,
        color = if (delayMillis < 0) ColorPingRed else ColorPing,
        style = MaterialTheme.typography.bodySmall,
        overflow = TextOverflow.Ellipsis,
        maxLines = 1,
    )
}
