/*
 * Renders one server profile group for D-pad (TV) navigation. TvProfileGroup collects the group's
 * rows from the view model and builds a focus target per row guid. It then restores focus after
 * dialogs and removals, or reveals the selected profile, and wires optional long-press reordering
 * into the shared layout. TvProfileRow gets the neighbouring focus targets (above, below, next
 * column) found by targetAt and routes D-pad moves between rows and their action buttons.
 * lastReveals is shared across groups and keyed by group id; the restore effect and
 * RevealSelectedProfile both write it so the same generation, guid and layout are not scrolled to
 * twice.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.zIndex
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.ui.compose.AppDivider
import com.belvetec.ang.ui.compose.TvIconButton
import com.belvetec.ang.ui.compose.dpadBackNavigation
import com.belvetec.ang.ui.compose.dpadClickable
import com.belvetec.ang.ui.compose.dpadFocusOutline
import com.belvetec.ang.ui.compose.dpadLongPressToMove
import com.belvetec.ang.ui.compose.dpadOrderedFocusNavigation
import com.belvetec.ang.ui.compose.dpadRowActionNavigation
import com.belvetec.ang.ui.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.compose.DpadReorderDirection
import com.belvetec.ang.ui.compose.DpadReorderItem
import com.belvetec.ang.ui.compose.keepDpadReorderItemVisible
import com.belvetec.ang.ui.compose.rememberDpadFocusTargets
import com.belvetec.ang.ui.compose.rememberLazyDpadFocus
import com.belvetec.ang.ui.compose.rememberSyncedDpadReorderState
import com.belvetec.ang.ui.compose.requestFocusWhenReady
import com.belvetec.ang.ui.compose.singleColumnDpadReorderTarget
import com.belvetec.ang.ui.compose.twoColumnDpadReorderTarget
import com.belvetec.ang.ui.compose.TvReorderableItem
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Picks the key that should take focus once guid is gone: the key after it, else the key before
 * it, else null. Example: keys [a, b, c] and guid c give index 2; getOrNull(3) is null, so the
 * result is b. A guid that is not in keys, or a list holding only that guid, gives null.
 */
fun focusAfterProfileRemoval(keys: List<String>, guid: String): String? {
    val removedIndex = keys.indexOf(guid)
    if (removedIndex < 0) return null
    return keys.getOrNull(removedIndex + 1) ?: keys.getOrNull(removedIndex - 1)
}

@Composable
fun TvProfileGroup(
    group: GroupMapItem,
    mainViewModel: MainViewModel,
    uiState: MainUiState,
    scroll: TvProfileScrollState,
    dialogs: TvMainDialogActions,
    onAction: (MainAction) -> Unit,
    focusToRestore: TvMainFocusTarget?,
    onFocusRestored: (TvMainFocusTarget, Boolean) -> Unit,
    revealActiveProfile: Boolean,
    revealGeneration: Int,
    lastReveals: MutableMap<String, ProfileReveal>,
    onOpenDrawer: (TvMainFocusTarget.Profile) -> Unit,
    onBackToToolbar: () -> Unit,
    onUpFromFirstRow: (() -> Boolean)?
) {
    // Keyed on the view model and group id, so the state flow is fetched once per group and not on
    // every recomposition.
    val groupStateFlow = remember(mainViewModel, group.id) { mainViewModel.serverGroupState(group.id) }
    val groupState by groupStateFlow.collectAsStateWithLifecycle()
    val rows = groupState.rows
    val doubleColumn = uiState.doubleColumnDisplay
    val profileActions = if (doubleColumn) gridProfileActions else singleColumnProfileActions
    val guids = remember(rows) { rows.map { it.guid } }
    // key(doubleColumn) throws away and rebuilds every ProfileRowFocus when the layout switches,
    // because grid and single-column rows carry different button sets in profileActions.
    val focusTargets = key(doubleColumn) {
        guids.rememberDpadFocusTargets { ProfileRowFocus(profileActions) }
    }
    // Orders are listed in row order, so the index the scroll callback receives is a row index; it
    // scrolls whichever lazy state, grid or list, matches the current layout.
    val orders = guids.map { guid -> focusTargets.getValue(guid).order }
    val requestFocus = orders.rememberLazyDpadFocus { index ->
        if (doubleColumn) scroll.grid.scrollToItem(index) else scroll.list.scrollToItem(index)
    }
    // Lets the restore effect and click handlers read the newest guids without restarting on every
    // change of the list.
    val latestKeys = rememberUpdatedState(guids)
    if (focusToRestore is TvMainFocusTarget.Profile || focusToRestore is TvMainFocusTarget.AfterRemoval) {
        val window = LocalWindowInfo.current
        val latestOnFocusRestored = rememberUpdatedState(onFocusRestored)
        // The effect restarts when the target, the keys or the layout change, so a restore that
        // arrives before its rows exist runs again against the new rows.
        LaunchedEffect(focusToRestore, guids, doubleColumn) {
            // Wait for window focus, one frame and the first page of profiles before restoring focus.
            snapshotFlow { window.isWindowFocused }.first { focused -> focused }
            // Waits one frame so the latest composition has been applied before focus is
            // requested.
            withFrameNanos { }
            mainViewModel.awaitInitialProfilePage()
            val profile: TvMainFocusTarget.Profile? = when (focusToRestore) {
                is TvMainFocusTarget.Profile -> focusToRestore
                is TvMainFocusTarget.AfterRemoval -> {
                    val origin = focusToRestore.origin
                    // For a removal, waits up to 2 seconds for the origin guid to leave the latest
                    // keys. If it leaves, focus goes to the neighbour (null when there is none).
                    // On timeout, withTimeoutOrNull yields null and the origin row is focused
                    // again.
                    val removed = withTimeoutOrNull(2_000L) {
                        snapshotFlow {
                            origin.guid !in latestKeys.value
                        }.first { removed -> removed }
                    }
                    if (removed == true) {
                        focusToRestore.neighbor?.let { neighbor -> TvMainFocusTarget.Profile(neighbor) }
                    } else {
                        origin
                    }
                }
                else -> return@LaunchedEffect
            }
            // The row exists but the keys are not updated yet; the effect restarts with the new keys.
            val rowIndex = profile?.let { guids.indexOf(it.guid) } ?: -1
            // The rows already hold the guid but the captured guids do not. The effect returns
            // without calling onFocusRestored, and because guids is an effect key it restarts once
            // the keys catch up.
            if (rowIndex < 0 && profile != null &&
                groupStateFlow.value.rows.any { row -> row.guid == profile.guid }
            ) return@LaunchedEffect

            // A guid missing from guids has no entry in focusTargets, so target becomes null and
            // reveal below is only reached with a valid rowIndex.
            val rowFocus = profile?.let { focusTargets[it.guid] }
            val targetButton = profile?.action?.let { action ->
                profileReturnAction(action, doubleColumn)
            }
            // Prefers the button for the returned action, mapped to the current layout by
            // profileReturnAction, and falls back to the row itself when there is no action or no
            // such button.
            val target = targetButton?.let { rowFocus?.buttons?.get(it) } ?: rowFocus?.row

            // A row that is not laid out cannot take focus at once: reveal it and wait until it is ready.
            val restored = when {
                // No target means the restore failed; this is still reported to the caller below.
                target == null -> false
                target.requestFocus() -> true
                else -> {
                    scroll.reveal(rowIndex, doubleColumn)
                    requestFocusWhenReady(target)
                }
            }
            // On success, records the selected guid as revealed for this generation and layout, so
            // RevealSelectedProfile skips a second scroll.
            if (restored) {
                uiState.selectedGuid?.let { guid ->
                    lastReveals[group.id] = ProfileReveal(revealGeneration, guid, doubleColumn)
                }
            }
            // Called for both outcomes through the latest callback, so a recomposed caller still
            // gets the result.
            latestOnFocusRestored.value(focusToRestore, restored)
        }
    } else if (revealActiveProfile) {
        // Only runs when no focus restore is pending, so a reveal cannot pull the scroll away from
        // a row being refocused.
        RevealSelectedProfile(
            groupId = group.id,
            scroll = scroll,
            revealGeneration = revealGeneration,
            selectedGuid = uiState.selectedGuid,
            rows = rows,
            doubleColumn = doubleColumn,
            lastReveals = lastReveals
        )
    }
    // Reordering is on only when canReorder allows it for this group and search query. Otherwise
    // reorderState is null, rows stay plainly clickable and no DpadReorderItem is made.
    val reorderState = if (groupState.canReorder(group.id, uiState.searchQuery)) {
        // After each move, keeps the moved row in view in the lazy state for the current layout
        // and refocuses it. Keys that are not Strings are ignored, and a negative index skips the
        // scroll but still refocuses.
        rememberSyncedDpadReorderState(guids) { key, index ->
            val guid = key as? String ?: return@rememberSyncedDpadReorderState
            if (index >= 0) {
                if (doubleColumn) {
                    scroll.grid.keepDpadReorderItemVisible(guid, index)
                } else {
                    scroll.list.keepDpadReorderItemVisible(guid, index)
                }
            }
            focusTargets[guid]?.row?.requestFocus()
        }
    } else {
        null
    }
    val rtl = LocalLayoutDirection.current == LayoutDirection.Rtl
    // Remembered so the lambda keeps its identity across recompositions; the two-column variant is
    // rebuilt only when the layout direction changes, since the target column depends on it.
    val moveTarget: (Int, DpadReorderDirection) -> Int = if (doubleColumn) {
        remember(rtl) {
            { index: Int, direction: DpadReorderDirection -> twoColumnDpadReorderTarget(index, direction, rtl) }
        }
    } else {
        remember { ::singleColumnDpadReorderTarget }
    }

    // Exists only when the group shows usage info; it goes to the refresh button and becomes the
    // first stop for Up from the first row.
    val usageRequester = if (group.usageInfo != null) remember { FocusRequester() } else null

    TvProfileGroupLayout(
        group,
        PaddingValues(
            start = 48.dp,
            top = 16.dp,
            end = 48.dp,
            bottom = 80.dp
        ),
        onAction,
        Modifier
            .dpadVerticalFocusNavigation(
                onUp = { onUpFromFirstRow?.invoke() == true },
                onDown = { false }
            )
            .dpadBackNavigation(
                onBack = onBackToToolbar
            ),
        { icon, label, isRefresh, click ->
            // The refresh button carries the usage focus requester.
            TvIconButton(
                painterResource(icon),
                label,
                click,
                Modifier,
                if (isRefresh) usageRequester else null
            )
        }
    ) { padding ->
        TvProfileCollection(
            group,
            groupState,
            uiState,
            scroll,
            padding,
            onAction,
            remember(reorderState) {
                { guid -> if (reorderState?.isMoving(guid) == true) Modifier.zIndex(1f) else Modifier }
            }
        ) { index, row, dragScope, dragging ->
            val columns = if (doubleColumn) 2 else 1
            // In the grid, even indices sit in the first column. Example: index 3 is in the second
            // column, so its above and below rows are indices 1 and 5.
            val firstColumn = !doubleColumn || index % 2 == 0
            val handle = reorderState?.let {
                // The drop index is resolved against groupStateFlow.value at drop time, not
                // against the rows captured here. An index past the current rows sends no
                // MoveServer.
                DpadReorderItem(
                    it,
                    row.guid,
                    index,
                    rows.size,
                    moveTarget
                ) { _, to ->
                    // Resolve the target against the latest rows.
                    groupStateFlow.value.rows.getOrNull(to)?.let { target ->
                        onAction(MainAction.MoveServer(group.id, row.guid, target.guid))
                    }
                }
            }
            val profileRow = @Composable {
                TvProfileRow(
                    row = row,
                    selected = row.guid == uiState.selectedGuid,
                    current = focusTargets.getValue(row.guid),
                    above = targetAt(guids, focusTargets, index - columns),
                    below = targetAt(guids, focusTargets, index + columns),
                    nextColumn = if (doubleColumn && firstColumn) {
                        // Only first-column grid rows get a next-column target, the row at index +
                        // 1; it is null past the end.
                        targetAt(guids, focusTargets, index + 1)?.row
                    } else {
                        null
                    },
                    requestFocus = requestFocus,
                    onPrevious = {
                        val previous = if (!firstColumn) {
                            // A second-column row moves back to the More button of the row beside
                            // it, index - 1. A first-column or single-column row has no previous
                            // target and opens the drawer, passing this row as the place to return
                            // to.
                            targetAt(guids, focusTargets, index - 1)?.buttons?.get(ProfileRowAction.More)
                        } else {
                            null
                        }
                        if (previous != null) {
                            requestFocus(previous)
                        } else {
                            onOpenDrawer(TvMainFocusTarget.Profile(row.guid))
                        }
                    },
                    onUpFromFirstRow = {
                        usageRequester?.requestFocus() ?: onUpFromFirstRow?.invoke() ?: false
                    },
                    onBackToToolbar = onBackToToolbar,
                    reorderItem = handle,
                    onSelect = { onAction(MainAction.SelectServer(row.guid)) }
                ) { action ->
                    val neighbor = if (action == ProfileRowAction.Delete || action == ProfileRowAction.More) {
                        // For Delete and More, the neighbour is taken from the latest keys at
                        // click time and handed to the dialog, so focus can move there if the row
                        // is removed.
                        focusAfterProfileRemoval(latestKeys.value, row.guid)
                    } else {
                        null
                    }
                    dialogs.profileAction(action, row, neighbor)
                }
            }
            // With a drag scope the row is wrapped for reordering and told whether it is the item
            // being moved; otherwise it renders directly.
            if (dragScope != null) {
                val isMoving = reorderState?.isMoving(row.guid) == true
                TvReorderableItem(dragScope, dragging, isMoving, profileRow)
            } else {
                profileRow()
            }
        }
    }
}

/**
 * Returns the focus target of the row at index, or null when index is negative or past the end.
 * Example: index - 2 on grid row 0 gives null, so that row has nothing above.
 */
private fun targetAt(
    guids: List<String>,
    targets: Map<String, ProfileRowFocus>,
    index: Int
) = guids.getOrNull(index)?.let(targets::get)

@Composable
private fun RevealSelectedProfile(
    groupId: String,
    scroll: TvProfileScrollState,
    revealGeneration: Int,
    selectedGuid: String?,
    rows: List<ServerRowUiModel>,
    doubleColumn: Boolean,
    lastReveals: MutableMap<String, ProfileReveal>
) {
    val latestRows = rememberUpdatedState(rows)
    // rows is not a key; it is read through latestRows so that new rows do not restart a pending
    // reveal.
    LaunchedEffect(scroll, revealGeneration, selectedGuid, doubleColumn) {
        val guid = selectedGuid ?: return@LaunchedEffect
        val reveal = ProfileReveal(revealGeneration, guid, doubleColumn)
        // A reveal already done for the same generation, guid and layout is skipped.
        if (lastReveals[groupId] == reveal) return@LaunchedEffect
        // Suspends until the selected guid shows up in the rows, then scrolls to it and records
        // the reveal.
        val index = snapshotFlow { latestRows.value.indexOfFirst { row -> row.guid == guid } }
            .first { index -> index >= 0 }
        scroll.reveal(index, doubleColumn)
        lastReveals[groupId] = reveal
    }
}

@Composable
private fun TvProfileRow(
    row: ServerRowUiModel,
    selected: Boolean,
    current: ProfileRowFocus,
    above: ProfileRowFocus?,
    below: ProfileRowFocus?,
    nextColumn: FocusRequester?,
    requestFocus: (FocusRequester) -> Boolean,
    onPrevious: () -> Unit,
    onUpFromFirstRow: () -> Boolean,
    onBackToToolbar: () -> Unit,
    reorderItem: DpadReorderItem?,
    onSelect: () -> Unit,
    onAction: (ProfileRowAction) -> Unit,
) {
    // While this row is moving, its focus outline and back navigation are turned off.
    val moving = reorderItem?.state?.isMoving(row.guid) == true
    val outline = Modifier
        .dpadFocusOutline(current.row, enabled = !moving)
        .dpadBackNavigation(
            enabled = !moving,
            onBack = onBackToToolbar
        )
    // Up goes to the row above, or to onUpFromFirstRow on the first row. Down with no row below
    // returns true without moving focus.
    val navigation = Modifier
        .dpadOrderedFocusNavigation(
            dpadFocus = current.row,
            order = current.order,
            onPrevious = onPrevious
        )
        .dpadVerticalFocusNavigation(
            onUp = {
                above?.row?.let(requestFocus) ?: onUpFromFirstRow()
            },
            onDown = {
                below?.row?.let(requestFocus) ?: true
            }
        )
        .then(
            if (reorderItem == null) {
                // Without a reorder item a click selects. With one, the long-press modifier takes
                // both the move and the select action.
                Modifier.dpadClickable(onClick = onSelect)
            } else {
                Modifier.dpadLongPressToMove(
                    reorderItem,
                    onSelect
                )
            }
        )
    Column {
        TvProfileRowLayout(
            row,
            selected,
            navigation,
            outline,
            selected && !moving,
            {
                for ((action, dpadFocus) in current.buttons) {
                    // Vertical moves from a button aim at the same action's button in the
                    // neighbouring rows, so focus stays in the same button column.
                    val aboveButton = above?.buttons?.get(action)
                    val belowButton = below?.buttons?.get(action)
                    // The More button of the first column moves on to the row in the next column.
                    val onNextColumn: (() -> Unit)? = if (nextColumn != null && action == ProfileRowAction.More) {
                        { requestFocus(nextColumn) }
                    } else {
                        null
                    }
                    // The click lambda is remembered per onAction and action, so each button keeps
                    // a stable click handler across recompositions.
                    TvIconButton(
                        painterResource(action.icon),
                        stringResource(action.label),
                        remember(onAction, action) { { onAction(action) } },
                        Modifier.dpadRowActionNavigation(
                            dpadFocus,
                            current.order,
                            aboveButton,
                            belowButton,
                            requestFocus,
                            onNextColumn
                        ),
                        dpadFocus,
                        descriptionOverride = stringResource(action.description)
                    )
                }
            }
        ) {
            Spacer(Modifier.height(4.dp))
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                TvProfileAddress(row)
                Spacer(Modifier.width(16.dp))
                TvProfileType(row.typeDescription)
                Spacer(Modifier.width(16.dp))
                TvProfileTestResult(row.testDelayMillis)
            }
        }
        AppDivider(Modifier.padding(horizontal = 12.dp, vertical = 2.dp))
    }
}
