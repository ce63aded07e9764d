/*
 * Builds the main screen's TV top app bar, which shows either a brand title with a row of D-pad
 * buttons or, in search mode, a back button beside a search field, and a progress bar below it
 * while loading. The visible toolbar actions depend on isRunning. Their focus requesters, in the
 * same order, form tabTargets, which sets left/right D-pad order. Every button shares rowModifier,
 * so pressing down goes to onMoveDown. The Add and More buttons open dropdowns through
 * TopMenuButton; each item closes its menu before it sends a MainAction or a bulk-delete target.
 */
package com.belvetec.ang.ui.main

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.asPaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.belvetec.ang.R
import com.belvetec.ang.ui.compose.DpadHorizontalDirection
import com.belvetec.ang.ui.compose.adjacentDpadFocusTarget
import com.belvetec.ang.ui.compose.ColorFabActive
import com.belvetec.ang.ui.compose.dpadFocusOutline
import com.belvetec.ang.ui.compose.dpadOrderedFocusNavigation
import com.belvetec.ang.ui.compose.dpadPopupHorizontalNavigation
import com.belvetec.ang.ui.compose.dpadTopBarFocusNavigation
import com.belvetec.ang.ui.compose.dpadVerticalFocusNavigation
import com.belvetec.ang.ui.compose.TvIconButton
import com.belvetec.ang.ui.compose.TvTopBarSearchField
import com.belvetec.ang.ui.compose.verticalScrollbar

/**
 * Routes a More menu choice to the right callback: duplicate and invalid deletion go to
 * onBulkDelete as a TvBulkDeleteTarget, and every other handled choice becomes a MainAction for
 * onAction.
 */
private fun dispatch(
    action: MainMoreMenuAction,
    onAction: (MainAction) -> Unit,
    onBulkDelete: (TvBulkDeleteTarget) -> Unit,
) {
    when (action) {
        // These two branches do nothing; tvMoreMenuActions removes both entries, so the More menu
        // built below never passes them here.
        MainMoreMenuAction.RestartService,
        MainMoreMenuAction.DeleteAll,
        -> Unit
        MainMoreMenuAction.LocateSelected -> onAction(MainAction.LocateSelectedServer)
        MainMoreMenuAction.TestAllRealPing -> onAction(MainAction.TestRealAllServers)
        MainMoreMenuAction.TestAll -> onAction(MainAction.TestAllServers)
        MainMoreMenuAction.DeleteDuplicate -> onBulkDelete(TvBulkDeleteTarget.Duplicate)
        MainMoreMenuAction.DeleteInvalid -> onBulkDelete(TvBulkDeleteTarget.Invalid)
        MainMoreMenuAction.SortByTestResults -> onAction(MainAction.SortByTestResults)
        MainMoreMenuAction.ExportAll -> onAction(MainAction.ExportAll)
        MainMoreMenuAction.UpdateSubscriptions -> onAction(MainAction.UpdateSubscriptions)
    }
}

/**
 * The caller owns all state (search visibility, query, loading, running) and reacts to the
 * callbacks; isRunning decides which toolbar actions are shown and how the Start button looks, and
 * onMoveDown is handed to every focus navigation modifier so any control can hand focus downward.
 */
@Composable
@OptIn(ExperimentalMaterial3Api::class)
fun TvMainTopBar(
    isLoading: Boolean,
    isRunning: Boolean,
    showSearch: Boolean,
    searchQuery: String,
    focusRequesters: TvMainTopBarFocus,
    onSearchQueryChange: (String) -> Unit,
    onSearchClose: () -> Unit,
    onSearchOpen: () -> Unit,
    onOpenDrawer: () -> Unit,
    onMoveDown: (() -> Boolean),
    onAction: (MainAction) -> Unit,
    onBulkDelete: (TvBulkDeleteTarget) -> Unit,
) {
    // System bar insets are measured in dp so they can be subtracted from the window height below.
    val statusBarTop = WindowInsets.statusBars.asPaddingValues().calculateTopPadding()
    val navigationBottom = WindowInsets.navigationBars.asPaddingValues().calculateBottomPadding()
    val density = LocalDensity.current
    val windowInfo = LocalWindowInfo.current
    // containerSize is in pixels, so it is converted with the current density before it is mixed
    // with dp values; e.g. 1080 px at density 2 gives 540.dp, and with a 24.dp status bar and a
    // 48.dp navigation bar contentHeight is 540 - 24 - 48 - 20 = 448.dp.
    val screenHeight = with(density) { windowInfo.containerSize.height.toDp() }
    // Maximum height of the dropdown menus: window height without system bars and a small margin
    val contentHeight = screenHeight - statusBarTop - navigationBottom - 20.dp

    // Shared base for every toolbar button: the up handler always returns false and the down
    // handler is onMoveDown, so all buttons in the row leave it downward the same way.
    val rowModifier = Modifier.dpadVerticalFocusNavigation({ false }, onMoveDown)

    // Recomputed only when isRunning changes, so the set of visible buttons switches when the
    // service starts or stops.
    val toolbarActions = remember(isRunning) {
        TvToolbarAction.visible(isRunning)
    }
    // One requester per visible action, in the same order as toolbarActions, so left/right
    // navigation follows the buttons as drawn and skips hidden actions.
    val tabTargets = remember(toolbarActions, focusRequesters) {
        toolbarActions.map(focusRequesters::get)
    }

    // Focus order in search mode: back button, input field, clear button (only when the query is not empty)
    val searchInputFocus = remember { FocusRequester() }
    // Both search requesters are remembered so focus targets stay stable while the query is being
    // typed.
    val searchClearFocus = remember { FocusRequester() }
    // Rebuilt on each composition, so the clear button joins the order only while it can exist:
    // query "" gives [start, input], query "a" gives [start, input, clear].
    val searchFirstTarget = if (searchQuery.isEmpty()) {
        listOf(focusRequesters.start, searchInputFocus)
    } else {
        listOf(focusRequesters.start, searchInputFocus, searchClearFocus)
    }

    // Stacks the progress bar directly under the app bar.
    Column {
        TopAppBar(
            modifier = Modifier
                .padding(
                    horizontal = 48.dp,
                    vertical = 12.dp,
                ),
            title = {
                if (showSearch) {
                    // The field gets the same target list as the back button, so both sides of the
                    // search row share one focus order.
                    TvTopBarSearchField(
                        searchQuery = searchQuery,
                        onSearchQueryChange = onSearchQueryChange,
                        inputFocusRequester = searchInputFocus,
                        clearFocusRequester = searchClearFocus,
                        firstInSearchTargets = searchFirstTarget,
                        onMoveDown = onMoveDown,
                    )
                } else {
                    // A fixed 48.dp box keeps the title at a constant height, matching its 48.sp
                    // line height.
                    Box(
                        modifier = Modifier.height(48.dp),
                        contentAlignment = Alignment.CenterStart
                    ) {
                        AppBrandTitle(
                            textStyle = MaterialTheme.typography.titleLarge.copy(
                                fontSize = 40.sp,
                                lineHeight = 48.sp,
                            )
                        )
                    }
                }
            },
            navigationIcon = {
                if (showSearch) {
                    // Shown only in search mode; it uses focusRequesters.start, which is also the
                    // first entry of searchFirstTarget, so focus can move from it into the field.
                    TvIconButton(
                        icon = painterResource(R.drawable.ic_tv_arrow_back_24dp),
                        contentDescription = stringResource(R.string.action_back),
                        tvAccessibilityLabel = stringResource(R.string.acc_back),
                        onClick = onSearchClose,
                        modifier = Modifier.dpadTopBarFocusNavigation(
                            focusRequesters.start,
                            searchFirstTarget,
                            onMoveDown,
                        ),
                        focusRequester = focusRequesters.start,
                    )
                }
            },
            actions = {
                if (!showSearch) {
                    // key(action) ties each button's remembered state, such as a menu's expanded
                    // flag, to its action, so state does not slide to another button when the
                    // visible list changes with isRunning.
                    toolbarActions.forEach { action ->
                        key(action) {
                            val rowFocus = focusRequesters.get(action)
                            when (action) {
                                // Icon, description and colours follow isRunning; this is the only
                                // button that also passes onOpenDrawer to its ordered navigation.
                                TvToolbarAction.Start -> TvIconButton(
                                    icon = painterResource(if (isRunning) R.drawable.ic_stop_24dp else R.drawable.ic_play_24dp),
                                    contentDescription = stringResource(if (isRunning) R.string.action_stop_service else R.string.tasker_start_service),
                                    onClick = { onAction(MainAction.ToggleService) },
                                    modifier = rowModifier.dpadOrderedFocusNavigation(
                                        rowFocus,
                                        tabTargets,
                                        onOpenDrawer,
                                    ),
                                    focusRequester = rowFocus,
                                    backgroundColor = if (isRunning) ColorFabActive else Color.Transparent,
                                    contentColor = if (isRunning) Color.White else null,
                                )

                                TvToolbarAction.Test -> TvIconButton(
                                    icon = painterResource(R.drawable.ic_stopwatch_24dp),
                                    contentDescription = stringResource(R.string.connection_test_pending),
                                    onClick = { onAction(MainAction.TestCurrentServer) },
                                    modifier = rowModifier.dpadOrderedFocusNavigation(
                                        rowFocus,
                                        tabTargets,
                                    ),
                                    focusRequester = rowFocus,
                                )

                                TvToolbarAction.Search -> TvIconButton(
                                    icon = painterResource(R.drawable.ic_search_24dp),
                                    contentDescription = stringResource(R.string.menu_item_search),
                                    onClick = onSearchOpen,
                                    modifier = rowModifier.dpadOrderedFocusNavigation(
                                        rowFocus,
                                        tabTargets,
                                    ),
                                    focusRequester = rowFocus,
                                )

                                // Lists every ImportMenuAction entry in declaration order; each
                                // item closes the menu and then sends that entry's action.
                                TvToolbarAction.Add -> TopMenuButton(
                                    rowModifier = rowModifier,
                                    tabTargets = tabTargets,
                                    menuMaxHeight = contentHeight,
                                    painter = painterResource(R.drawable.ic_add_24dp),
                                    contentDescription = stringResource(R.string.menu_item_add_config),
                                    parentFocusRequester = rowFocus,
                                ) { onClose ->
                                    ImportMenuAction.entries.forEach { action ->
                                        TvMenuItem(action.labelRes) {
                                            // onClose sets expanded to false before the action is
                                            // sent.
                                            onClose()
                                            onAction(action.action)
                                        }
                                    }
                                }

                                TvToolbarAction.Restart -> TvIconButton(
                                    icon = painterResource(R.drawable.ic_restore_24dp),
                                    contentDescription = stringResource(R.string.title_service_restart),
                                    onClick = { onAction(MainAction.RestartService) },
                                    modifier = rowModifier.dpadOrderedFocusNavigation(
                                        rowFocus,
                                        tabTargets,
                                    ),
                                    focusRequester = rowFocus,
                                )

                                // Shows tvMoreMenuActions in order, followed by a fixed Exit item.
                                TvToolbarAction.More -> TopMenuButton(
                                    rowModifier = rowModifier,
                                    tabTargets = tabTargets,
                                    menuMaxHeight = contentHeight,
                                    painter = painterResource(R.drawable.ic_more_vert_24dp),
                                    contentDescription = stringResource(R.string.action_more),
                                    parentFocusRequester = rowFocus,
                                ) { onClose ->
                                    tvMoreMenuActions.forEach { action ->
                                        TvMenuItem(action.labelRes) {
                                            onClose()
                                            dispatch(action, onAction, onBulkDelete)
                                        }
                                    }
                                    // Exit is added outside tvMoreMenuActions and sends
                                    // MainAction.Exit directly instead of going through dispatch.
                                    TvMenuItem(R.string.action_exit) {
                                        onClose()
                                        onAction(MainAction.Exit)
                                    }
                                }
                            }
                        }
                    }
                }
            },
            colors = TopAppBarDefaults.topAppBarColors(
                containerColor = MaterialTheme.colorScheme.surface,
                navigationIconContentColor = MaterialTheme.colorScheme.onSurface,
                titleContentColor = MaterialTheme.colorScheme.onSurface,
                actionIconContentColor = MaterialTheme.colorScheme.onSurface,
            ),
        )
        // The bar expands in and shrinks out vertically as isLoading toggles.
        AnimatedVisibility(
            visible = isLoading,
            enter = expandVertically(),
            exit = shrinkVertically()
        ) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * An icon button that opens its own dropdown; the expanded flag lives here, and content receives
 * closeMenu so each item can close the menu it sits in.
 */
@Composable
private fun TopMenuButton(
    rowModifier: Modifier,
    tabTargets: List<FocusRequester>,
    menuMaxHeight: Dp,
    painter: Painter,
    contentDescription: String,
    parentFocusRequester: FocusRequester,
    content: @Composable ColumnScope.(onClose: () -> Unit) -> Unit,
) {
    var expanded by remember { mutableStateOf(false) }
    // Shared by the DropdownMenu and verticalScrollbar so the scrollbar tracks the menu's scroll
    // position.
    val scrollState = rememberScrollState()
    val closeMenu: () -> Unit = { expanded = false }

    // The TopEnd wrap makes this box the dropdown's anchor at the button's position.
    Box(modifier = Modifier.wrapContentSize(Alignment.TopEnd)) {
        TvIconButton(
            icon = painter,
            contentDescription = contentDescription,
            onClick = { expanded = true },
            modifier = rowModifier.dpadOrderedFocusNavigation(
                parentFocusRequester,
                tabTargets,
            ),
            focusRequester = parentFocusRequester,
        )
        // The menu height is capped at menuMaxHeight, so long lists scroll; left/right inside the
        // open menu closes it and moves focus along tabTargets.
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = closeMenu,
            modifier = Modifier
                .heightIn(max = menuMaxHeight)
                .dpadPopupHorizontalNavigation(
                    onMoveLeft = {
                        closeAndMove(
                            closeMenu,
                            parentFocusRequester,
                            tabTargets,
                            DpadHorizontalDirection.Previous
                        )
                    },
                    onMoveRight = {
                        closeAndMove(
                            closeMenu,
                            parentFocusRequester,
                            tabTargets,
                            DpadHorizontalDirection.Next
                        )
                    },
                )
                .verticalScrollbar(scrollState),
            scrollState = scrollState,
            containerColor = MaterialTheme.colorScheme.surface,
        ) {
            content(closeMenu)
        }
    }
}

/**
 * Closes the menu first, then asks adjacentDpadFocusTarget for the neighbour of parent in
 * tabTargets in the given direction; when that returns null, focus goes back to the menu's own
 * button, so focus still has a place after the popup is gone.
 */
private fun closeAndMove(
    onClose: () -> Unit,
    parent: FocusRequester,
    tabTargets: List<FocusRequester>,
    direction: DpadHorizontalDirection,
) {
    onClose()
    val target = adjacentDpadFocusTarget(parent, tabTargets, direction)
    if (target != null) target.requestFocus() else parent.requestFocus()
}

/**
 * A menu entry labelled from a string resource, with padding and a rounded D-pad focus outline so
 * the focused item stands out on TV.
 */
@Composable
private fun TvMenuItem(
    labelRes: Int,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = { Text(stringResource(labelRes)) },
        onClick = onClick,
        modifier = Modifier
            .padding(horizontal = 8.dp, vertical = 2.dp)
            .dpadFocusOutline(cornerRadius = 10.dp),
    )
}

/**
 * All MainMoreMenuAction entries in declaration order except RestartService and DeleteAll; minus
 * keeps the remaining order, so the More menu follows the enum.
 */
val tvMoreMenuActions: List<MainMoreMenuAction> =
    MainMoreMenuAction.entries.minus(setOf(MainMoreMenuAction.RestartService, MainMoreMenuAction.DeleteAll))
