/*
 * Builds the TV main screen, which has a navigation drawer, a top bar with search, an optional row
 * of group tabs, the profile list of the selected group and a status bar. View-model state flows
 * down into these pieces, and user actions go back up through onAction and onNavigate. Keyboard
 * focus is coordinated through a few shared variables. Opening the drawer or the editor records
 * where focus came from. Closing or resuming turns that record into focusToRestore, and either a
 * LaunchedEffect here or TvProfileGroup consumes it and then clears it.
 */
package com.belvetec.ang.ui.main

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.tv.material3.DrawerValue
import androidx.tv.material3.rememberDrawerState
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.ui.compose.rememberDpadFocusTargets
import com.belvetec.ang.ui.compose.rememberLazyDpadFocus
import com.belvetec.ang.ui.compose.requestFocusWhenReady
import kotlinx.coroutines.flow.first

@Composable
fun TvMainScreen(
    mainViewModel: MainViewModel,
    onAction: (MainAction) -> Unit,
    onNavigate: (MainDestination) -> Unit,
) {
    val state by mainViewModel.uiState.collectAsStateWithLifecycle()
    val isLoadingState by mainViewModel.isLoading.collectAsStateWithLifecycle()
    val groups = state.groups
    val groupIds = groups.map { it.id }
    // indexOfFirst gives -1 when selectedGroupId matches no group, so the index falls back to 0
    // and the first group is shown. With no groups at all, getOrNull(0) yields null and no content
    // is drawn.
    val selectedGroupIndex = groups
        .indexOfFirst { it.id == state.selectedGroupId }
        .coerceAtLeast(0)
    val selectedGroup: GroupMapItem? = groups.getOrNull(selectedGroupIndex)
    val saveableStateHolder = rememberSaveableStateHolder()
    // Plain remembered collections rather than Compose state, so changing them never triggers
    // recomposition. They only track which group ids have saved state or a reveal entry.
    val knownGroupIds = remember { mutableSetOf<String>() }
    val lastProfileRevealByGroupId = remember { mutableMapOf<String, ProfileReveal>() }

    // Drop saved state that belongs to groups which no longer exist
    LaunchedEffect(groupIds) {
        val currentGroupIds = groupIds.toSet()
        (knownGroupIds - currentGroupIds).forEach { saveableStateHolder.removeState(it) }
        knownGroupIds.clear()
        knownGroupIds += currentGroupIds
        // Pruned in place, so TvProfileGroup keeps the same map instance across group changes.
        lastProfileRevealByGroupId.keys.retainAll(currentGroupIds)
    }

    val drawerState = rememberDrawerState(DrawerValue.Closed)
    val isDrawerOpen = drawerState.currentValue == DrawerValue.Open
    // Saved with a saver so the drawer's origin survives recreation. focusToRestore below is only
    // remembered and is lost on recreation.
    var drawerOrigin by rememberSaveable(
        stateSaver = TvMainFocusTarget.DrawerOrigin.saver
    ) { mutableStateOf<TvMainFocusTarget.DrawerOrigin?>(null) }
    var focusToRestore by remember { mutableStateOf<TvMainFocusTarget?>(null) }
    // Starts open when a query already exists, so a restored non-empty filter stays visible and
    // can be cleared.
    var showSearch by rememberSaveable { mutableStateOf(state.searchQuery.isNotEmpty()) }
    val topBarFocus = remember { TvMainTopBarFocus() }
    val lifecycleOwner = LocalLifecycleOwner.current
    var resumeCount by remember { mutableIntStateOf(0) }
    // Counts only resumes that are not returns from the editor. TvProfileGroup receives this
    // count, while resumeCount goes to the drawer.
    var resumeWithoutEditorCount by remember { mutableIntStateOf(0) }
    var editorFocusOrigin by rememberSaveable(
        stateSaver = TvMainFocusTarget.Profile.saver
    ) { mutableStateOf<TvMainFocusTarget.Profile?>(null) }
    DisposableEffect(lifecycleOwner) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                resumeCount++
                val origin = editorFocusOrigin
                if (origin == null) {
                    resumeWithoutEditorCount++
                } else {
                    // Returning from the editor: focus the edited profile again
                    focusToRestore = origin
                }
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose { lifecycleOwner.lifecycle.removeObserver(observer) }
    }

    // Clears the query before hiding the field, so a hidden search never keeps filtering the list.
    fun closeSearch() {
        onAction(MainAction.Search(""))
        showSearch = false
    }

    // The origin must be stored before opening, because the close detection below reads it to
    // decide where focus returns.
    fun openDrawer(origin: TvMainFocusTarget.DrawerOrigin) {
        drawerOrigin = origin
        drawerState.setValue(DrawerValue.Open)
    }

    // The origin is set before the action is sent, so the ON_RESUME that follows the editor sees
    // it and queues that profile for focus.
    fun openEditor(action: MainAction.EditServer, origin: TvMainFocusTarget.Profile) {
        editorFocusOrigin = origin
        onAction(action)
    }

    fun closeDrawer() {
        drawerState.setValue(DrawerValue.Closed)
    }

    BackHandler(showSearch, ::closeSearch)
    // The drawer handler is registered after the search handler, so when both are enabled, Back
    // closes the drawer first and the search on the next press.
    BackHandler(isDrawerOpen, ::closeDrawer)

    // The tab row and all its focus plumbing exist only when there are at least two groups.
    // Otherwise each of these values is null or empty.
    val groupListState = if (groups.size > 1) {
        rememberLazyListState(initialFirstVisibleItemIndex = selectedGroupIndex)
    } else {
        null
    }

    val tabFocus = if (groupListState != null) {
        rememberDpadFocusTargets(groupIds) { FocusRequester() }
    } else {
        emptyMap()
    }

    val tabFocusOrder = if (groupListState != null) {
        // One requester per group, in the same order as groups, so index i in the tab bar maps to
        // groups[i].
        groups.map { tabFocus.getValue(it.id) }
    } else {
        emptyList()
    }

    val requestTabFocus = if (groupListState != null) {
        // Each tab is wrapped as a one-element list, and the callback scrolls the tab row to that
        // index so the tab exists before focus is requested.
        rememberLazyDpadFocus(tabFocusOrder.map { listOf(it) }) { index ->
            groupListState.scrollToItem(index)
        }
    } else {
        null
    }

    // Returns false when the id has no tab or there is no tab row, which lets callers fall back to
    // another target.
    fun focusGroupTab(groupId: String): Boolean =
        tabFocus[groupId]?.let { requestTabFocus?.invoke(it) } ?: false

    // Keeps the previous drawer value so the effect can tell a real Open→Closed transition from a
    // plain recomposition.
    var drawerWasOpen by remember { mutableStateOf(isDrawerOpen) }
    LaunchedEffect(isDrawerOpen, showSearch) {
        // For example, a drawer opened from GroupTab("a") and then closed sets focusToRestore to
        // GroupTab("a") and clears drawerOrigin.
        val didDrawerClose = drawerWasOpen && !isDrawerOpen
        drawerWasOpen = isDrawerOpen
        if (didDrawerClose) {
            // Send focus back to where the drawer was opened from
            focusToRestore = drawerOrigin ?: TvMainFocusTarget.Toolbar
            drawerOrigin = null
        } else if (!isDrawerOpen && !showSearch && editorFocusOrigin == null && focusToRestore == null) {
            focusToRestore = TvMainFocusTarget.Toolbar
        }
    }

    val window = LocalWindowInfo.current
    // The long-running effect always calls the newest focusGroupTab, whose captured tabFocus may
    // have changed since launch.
    val latestTabFocus by rememberUpdatedState(::focusGroupTab)
    // Keyed on both values, so opening the drawer cancels a pending restore and a new target
    // restarts it.
    LaunchedEffect(isDrawerOpen, focusToRestore) {
        val target = focusToRestore ?: return@LaunchedEffect
        // Profile targets are restored by the profile list itself
        if (isDrawerOpen || target is TvMainFocusTarget.Profile ||
            target is TvMainFocusTarget.AfterRemoval
        ) {
            return@LaunchedEffect
        }
        // Wait until the window has focus and one frame is laid out
        snapshotFlow { window.isWindowFocused }.first { it }
        withFrameNanos { }
        val tabFocused = target is TvMainFocusTarget.GroupTab &&
            latestTabFocus(target.id)
        // If the tab no longer exists or its focus request fails, focus falls back to the start of
        // the top bar.
        if (!tabFocused) {
            requestFocusWhenReady(topBarFocus.start)
        }
        // Clearing the target restarts this effect, which then exits at the first null check.
        focusToRestore = null
    }

    TvMainDialogs(
        state.shareQRCodeBitmap,
        state.selectedGuid,
        onAction,
        ::openEditor,
        { focusToRestore = it },
    ) { dialogs ->
        TvMainNavigationDrawer(
            drawerState,
            resumeCount,
            ::closeDrawer,
            onNavigate,
        ) {
            Scaffold(
                topBar = {
                    TvMainTopBar(
                        isLoadingState,
                        state.isRunning,
                        showSearch,
                        state.searchQuery,
                        topBarFocus,
                        { onAction(MainAction.Search(it)) },
                        ::closeSearch,
                        { showSearch = true },
                        { openDrawer(TvMainFocusTarget.Toolbar) },
                        {
                            // There is no group to focus when the list is empty, so this reports
                            // failure.
                            selectedGroup?.let {
                                focusGroupTab(it.id)
                            } ?: false
                        },
                        onAction,
                        dialogs.bulkDelete,
                    )
                },
                bottomBar = {
                    val connectionStatus = stringResource(
                        if (state.isRunning) {
                            R.string.connection_connected_tv
                        } else {
                            R.string.connection_not_connected
                        }
                    )
                    val coreStatus = when (state.status) {
                        // Connected and Disconnected are already covered by the connection text.
                        // Other statuses are formatted onto a single line for the bar.
                        MainStatus.Connected, MainStatus.Disconnected -> ""
                        else -> mainViewModel.formatStatus(state.status)
                            .replace('\n', ' ')
                    }
                    MainTvStatusBar(
                        connectionStatus,
                        coreStatus,
                    )
                },
                content = { innerPadding ->
                    if (selectedGroup != null) {
                        Column(
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(innerPadding),
                        ) {
                            if (groupListState != null && requestTabFocus != null) {
                                TvGroupTabBar(
                                    groups,
                                    mainViewModel,
                                    selectedGroupIndex,
                                    groupListState,
                                    tabFocusOrder,
                                    requestTabFocus,
                                    { groupId ->
                                        openDrawer(TvMainFocusTarget.GroupTab(groupId))
                                    },
                                    { topBarFocus.start.requestFocus() },
                                    { onAction(MainAction.SelectGroup(it)) },
                                )
                            }
                            // Each group id keeps its own saved scroll and focus state. States for
                            // removed groups are discarded by the effect near the top.
                            saveableStateHolder.SaveableStateProvider(selectedGroup.id) {
                                val scrollState = rememberTvProfileScrollState()
                                // While the drawer is open, no focus target is handed down, so the
                                // list cannot take focus from behind the drawer.
                                val initialFocus = if (isDrawerOpen) null else focusToRestore
                                // The list restores its own row only when neither an editor return
                                // nor a drawer opened from a profile will restore focus.
                                val shouldRestoreProfileRow =
                                    editorFocusOrigin == null && drawerOrigin !is TvMainFocusTarget.Profile
                                TvProfileGroup(
                                    selectedGroup,
                                    mainViewModel,
                                    state,
                                    scrollState,
                                    dialogs,
                                    onAction,
                                    initialFocus,
                                    { target, success ->
                                        if (editorFocusOrigin == target) {
                                            // The editor return has been handled once its target
                                            // reports back, so later resumes count as plain
                                            // resumes again.
                                            editorFocusOrigin = null
                                        }
                                        if (focusToRestore == target) {
                                            // A failed profile restore hands focus to the toolbar
                                            // through the effect above, and a successful one ends
                                            // the request.
                                            focusToRestore = if (success) null else TvMainFocusTarget.Toolbar
                                        }
                                    },
                                    shouldRestoreProfileRow,
                                    resumeWithoutEditorCount,
                                    lastProfileRevealByGroupId,
                                    ::openDrawer,
                                    { topBarFocus.start.requestFocus() },
                                    if (groupListState != null) {
                                        { focusGroupTab(selectedGroup.id) }
                                    } else {
                                        // With a single group there is no tab to move focus up to.
                                        null
                                    },
                                )
                            }
                        }
                    }
                },
            )
        }
    }
}
