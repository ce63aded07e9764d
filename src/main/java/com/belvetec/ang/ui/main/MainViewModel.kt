/*
 * Holds the main screen's state in one MainUiState flow plus one row flow per requested group.
 * Rows are built on IO from the data source and stored in groupDataCache under cacheMutex; publish
 * then copies the cached rows, filtered by the query, into that group's flow, so each cache write
 * is followed by publish. Init collects service events and runs the first load. Test requests keep
 * their ids in testRequests. Bulk results are buffered, written to the cache and the stored
 * reports at most every half second, and finished when the service reports the bulk done or
 * cancelled.
 */
package com.belvetec.ang.ui.main

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.belvetec.ang.R
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.HbtcpNodeTestReport
import com.belvetec.ang.dto.entities.HbtcpNodeTestReports
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.util.Utils
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * State and actions of the main screen over a [MainDataSource]. Rows are cached per group in
 * [groupDataCache]; each observed group has a flow of its rows as the search filters them.
 */
class MainViewModel(application: Application, internal val dataSource: MainDataSource) : AndroidViewModel(application) {
    internal val _uiState = MutableStateFlow(MainUiState())
    val uiState: StateFlow<MainUiState> = _uiState.asStateFlow()
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()
    /**
     * Counts running launchIo jobs so isLoading stays true until the last one ends; it is changed
     * only on the main thread that viewModelScope uses, so it needs no lock.
     */
    private var loadingJobs = 0

    val testRequests = MainTestRequests()
    /**
     * The pending delayed flush of bulk results; while it is active, new results only join the
     * buffer.
     */
    private var scheduledFlush: Job? = null
    /**
     * Guards writes to groupDataCache, where updateDelays rewrites every entry and loadRows
     * replaces some; without it, one could overwrite the other's rows with a stale list.
     */
    val cacheMutex = Mutex()
    val groupDataCache: MutableMap<String, List<ServerRowUiModel>> = ConcurrentHashMap()
    /**
     * One flow per group the screen has asked for; publish updates only groups present here.
     */
    private val groupStates = ConcurrentHashMap<String, MutableStateFlow<ServerGroupUiState>>()
    /**
     * Completed in the finally of the first load, so awaitInitialProfilePage returns even when
     * that load throws.
     */
    private val initialLoad = CompletableDeferred<Unit>()

    init {
        // Runs for the view model's life; collect waits for each onServiceEvent call to return
        // before taking the next event.
        viewModelScope.launch { dataSource.mainServiceEvent.collect { onServiceEvent(it) } }
        launchIo {
            try {
                dataSource.initAssets()
                dataSource.syncSubscriptions()
                refreshSelectedGuid()
                // With true, rows are loaded for the chosen group as well as the tabs.
                setupGroupTab(true)
            } finally {
                initialLoad.complete(Unit)
            }
        }
    }

    /** Returns once the groups and the first rows have been loaded. */
    suspend fun awaitInitialProfilePage() = initialLoad.await()

    /**
     * A start failure without a message and a test result without an error fall back to generic
     * strings; the latter is formatted with the delay in milliseconds.
     */
    fun formatStatus(status: MainStatus): String = when (status) {
        MainStatus.Connected -> dataSource.getString(R.string.connection_connected_tv)
        MainStatus.Disconnected -> dataSource.getString(R.string.connection_not_connected)
        is MainStatus.StartFailed -> status.message ?: dataSource.getString(R.string.toast_services_failure)
        is MainStatus.Testing -> if (status.progress.isEmpty()) {
            dataSource.getString(R.string.connection_test_pending)
        } else {
            // The progress text, such as "3/10", is passed as the format argument.
            dataSource.getString(R.string.connection_test_testing_count, status.progress)
        }
        is MainStatus.TestResult -> status.result.error
            ?: dataSource.getString(R.string.connection_test_available, status.result.delayMillis)
    }

    /**
     * getOrPut creates the flow once per group, starting from the cached rows, or an empty list if
     * none are cached; a load is launched only for uncached groups, and it publishes into this
     * flow when done.
     */
    fun serverGroupState(groupId: String): StateFlow<ServerGroupUiState> = groupStates.getOrPut(groupId) {
        if (groupId !in groupDataCache) viewModelScope.launch { loadRows(setOf(groupId)) }
        MutableStateFlow(ServerGroupUiState(listedRows(groupId)))
    }

    fun toast(message: String) = AppNotificationManager.show(message)
    fun toast(resId: Int) = toast(dataSource.getString(resId))
    /**
     * Same message lookup as toast, shown with the ERROR type.
     */
    fun toastError(resId: Int) = AppNotificationManager.show(dataSource.getString(resId), AppNotificationType.ERROR)

    /**
     * Plural strings come from the application's resources, not from the data source.
     */
    fun getQuantityString(resId: Int, count: Int, vararg args: Any): String =
        getApplication<Application>().resources.getQuantityString(resId, count, *args)

    /**
     * Reads the subscriptions into the group tabs, keeping the stored selection when it is still
     * among them (else the first group); [reload] refreshes the cached rows as well.
     */
    suspend fun setupGroupTab(reload: Boolean) = withContext(Dispatchers.IO) {
        val subscriptions = dataSource.getSubscriptions()
        // Servers outside every listed group (share links imported with no subscription) are
        // reachable only through the "all" group, so it is listed for them even when its setting is off.
        val subscriptionIds = subscriptions.map { it.guid }.toSet()
        // For example, with subscriptions A and B and one server whose subscriptionId is neither,
        // ungrouped is true and the "all" tab comes first. If "" is itself a subscription id, the
        // check is skipped.
        val ungrouped = "" !in subscriptionIds &&
            dataSource.getServerGuidList("").any { dataSource.decodeServerConfig(it)?.subscriptionId !in subscriptionIds }
        val groups = listOfNotNull(GroupMapItem("", dataSource.getString(R.string.filter_config_all)).takeIf { ungrouped }) +
            subscriptions.map { GroupMapItem(it.guid, it.subscription.remarks, it.subscription.usageInfo) }
        val stored = dataSource.getSelectedSubscriptionId()
        // A stored id no longer among the tabs falls back to the first tab; with no tabs at all,
        // the selection becomes the empty string.
        val selected = stored.takeIf { id -> groups.any { it.id == id } } ?: groups.firstOrNull()?.id.orEmpty()
        // Rows for the new selection are loaded and published before selectedGroupId changes in
        // the state.
        if (reload) reloadRows(selected)
        val doubleColumn = dataSource.getDoubleColumnDisplay()
        _uiState.update { it.copy(groups = groups, selectedGroupId = selected, doubleColumnDisplay = doubleColumn) }
    }

    /**
     * Called at start, after restarts and after removals, where the stored selection may have
     * changed.
     */
    fun refreshSelectedGuid() {
        val guid = dataSource.getSelectServer()
        _uiState.update { it.copy(selectedGuid = guid) }
    }

    /** Selects and returns the group an import landed in: the subscription of that url, else the current group. */
    fun selectHbtcpImportedGroup(configText: String): String {
        // Trimmed so that whitespace around pasted text still lets it match a subscription url
        // exactly.
        val url = configText.trim()
        val groupId = dataSource.getSubscriptions().firstOrNull { it.subscription.url == url }?.guid
            ?: uiState.value.selectedGroupId
        selectGroup(groupId)
        return groupId
    }

    /** The rows the selected group lists after the search. */
    fun currentServers(): List<ServerRowUiModel> = listedRows(uiState.value.selectedGroupId)

    /** Stores the buffered results of [bulk]: into the cached rows and the test reports. */
    suspend fun flushPendingTestResults(bulk: MainTestRequests.Bulk) {
        // The buffer is copied and cleared before the IO work, so results that arrive during the
        // flush wait for the next one instead of being written twice.
        val results = bulk.results.toMap()
        bulk.results.clear()
        if (results.isEmpty()) return
        // NonCancellable keeps the save running once the buffer has been cleared, so a cancelled
        // scope can't drop those results.
        withContext(Dispatchers.IO + NonCancellable) {
            val now = System.currentTimeMillis()
            // Reports are merged: entries under other keys stay, and a retested node's entry is
            // replaced; when nothing is loaded, the merge starts from an empty map.
            val reports = loadHbtcpTestReportsBlock()?.reports.orEmpty().toMutableMap()
            results.forEach { (guid, delayMillis) ->
                dataSource.decodeServerConfig(guid)?.let {
                    reports[dataSource.getHbtcpTestKey(guid, it)] = HbtcpNodeTestReport(delayMillis, now)
                }
            }
            dataSource.saveHbtcpTestReports(HbtcpNodeTestReports(reports))
            updateDelays(results)
        }
    }

    suspend fun onTestsFinished(id: String) {
        // Only the bulk with this id is cleared, so the finish of an older request can't end a
        // newer bulk.
        if (testRequests.bulk?.id == id) testRequests.bulk = null
        _uiState.update { it.idle() }
        // Reloads every cached or observed group from storage once the run is over.
        reloadRows()
    }

    /** Runs a clipboard (or any text) import. */
    fun importConfig(text: String) = launchIo { importBatchConfigBlock(text) }

    /** Performs every action that needs no activity. */
    fun handle(action: MainAction) {
        when (action) {
            // Only while connected; otherwise the action does nothing.
            MainAction.TestCurrentServer -> if (uiState.value.isRunning) {
                val id = Utils.getUuid()
                // The id is stored before the request is sent, so the answer can't arrive before
                // it would match.
                testRequests.current = id
                _uiState.update { it.copy(status = MainStatus.Testing()) }
                dataSource.testCurrentServerRealPing(id)
            }
            is MainAction.Search -> {
                _uiState.update { it.copy(searchQuery = action.query) }
                // Only the filter changes: every observed group is republished from the cache
                // without reloading.
                groupStates.keys.forEach(::publish)
            }
            MainAction.LocateSelectedServer -> {
                val state = uiState.value
                val guid = state.selectedGuid
                // Only a server listed in the current group after the search can be scrolled to;
                // otherwise nothing happens.
                if (guid != null && currentServers().any { it.guid == guid }) {
                    _uiState.update { it.copy(locateTarget = LocateTarget(state.selectedGroupId, guid)) }
                }
            }
            is MainAction.LocateHandled -> _uiState.update {
                if (it.locateTarget == action.target) it.copy(locateTarget = null) else it
            }
            MainAction.TestRealAllServers -> testAll(7)
            MainAction.TestAllServers -> testAll(8)
            MainAction.SortByTestResults -> launchIo {
                // Changes the stored order of the selected group, then reloads the rows to show
                // it.
                dataSource.sortByTestResultsForSub(uiState.value.selectedGroupId)
                reloadRows()
            }
            MainAction.ExportAll -> launchIo { exportAllAsyncBlock() }
            MainAction.UpdateSubscriptions -> launchIo { importConfigViaSubBlock("") }
            is MainAction.UpdateGroupSubscription -> launchIo { importConfigViaSubBlock(action.groupId) }
            is MainAction.SelectGroup -> {
                selectGroup(action.groupId)
                // Loads fresh rows even when the group is cached, so switching tabs shows the
                // stored state.
                viewModelScope.launch { loadRows(setOf(action.groupId)) }
            }
            is MainAction.SelectServer -> {
                // Stored first, then mirrored into the state; BaseMainActivity restarts a running
                // service after this call.
                dataSource.setSelectServer(action.guid)
                _uiState.update { it.copy(selectedGuid = action.guid) }
            }
            is MainAction.MoveServer -> viewModelScope.launch {
                val groupId = action.groupId
                val saved = withContext(Dispatchers.IO) { moveServerSavedBlock(groupId, action) }
                // Saved and cached means the cached rows are republished as they stand; otherwise
                // the group is read from storage again.
                if (saved && groupId in groupDataCache) publish(groupId) else loadRows(setOf(groupId))
            }
            is MainAction.ShareQRCode -> launchIo {
                // A null bitmap ends the job with an error toast and leaves the QR state
                // unchanged.
                val bitmap = dataSource.share2QRCode(action.guid) ?: return@launchIo toastError(R.string.toast_failure)
                _uiState.update { it.copy(shareQRCodeBitmap = bitmap) }
            }
            is MainAction.ShareClipboard ->
                if (dataSource.share2Clipboard(action.guid)) toast(R.string.toast_success) else toastError(R.string.toast_failure)
            MainAction.CloseQRCode -> _uiState.update { it.copy(shareQRCodeBitmap = null) }
            is MainAction.RemoveServer -> launchIo {
                dataSource.removeServer(action.guid)
                afterRemoval()
            }
            MainAction.RemoveDuplicates -> launchIo {
                // The first server with each key is kept and later ones count as duplicates, in
                // the group's stored order. For example, with guids a, b, c where a and c share a
                // key, only c is removed. Servers that don't decode are never duplicates.
                val keys = HashSet<String>()
                val duplicates = dataSource.getServerGuidList(uiState.value.selectedGroupId).filter { guid ->
                    val profile = dataSource.decodeServerConfig(guid)
                    profile != null && !keys.add(dataSource.getHbtcpTestKey(guid, profile))
                }
                duplicates.forEach(dataSource::removeServer)
                afterRemoval(duplicates.size)
            }
            MainAction.RemoveInvalid -> launchIo {
                // The returned count feeds the toast in afterRemoval.
                afterRemoval(dataSource.removeInvalidServersInGroup(uiState.value.selectedGroupId))
            }
            // The activity performs these.
            MainAction.ToggleService, MainAction.RestartService, MainAction.Exit, MainAction.ImportClipboard,
            is MainAction.OpenSubscriptionLink, is MainAction.EditServer -> Unit
        }
    }

    override fun onCleared() {
        // Releases the data source when the view model is discarded.
        dataSource.close()
    }

    private suspend fun onServiceEvent(event: MainServiceEvent) {
        // Read once per event; every branch below compares ids with this snapshot.
        val bulk = testRequests.bulk
        when (event) {
            MainServiceEvent.StateRunning, MainServiceEvent.StateStartSuccess ->
                _uiState.update { it.copy(isRunning = true).idle() }
            MainServiceEvent.StateNotRunning, MainServiceEvent.StateStopSuccess ->
                _uiState.update { it.copy(isRunning = false).idle() }
            is MainServiceEvent.StateStartFailure -> {
                _uiState.update { it.copy(isRunning = false, status = MainStatus.StartFailed(event.message)) }
                toastError(R.string.toast_services_failure)
            }
            is MainServiceEvent.MeasureDelayResult -> if (event.requestId == testRequests.current) {
                testRequests.current = null
                _uiState.update { it.copy(status = MainStatus.TestResult(event.result)) }
            }
            is MainServiceEvent.MeasureDelayCancelled -> if (event.requestId == testRequests.current) {
                testRequests.current = null
                _uiState.update { it.idle() }
            }
            is MainServiceEvent.MeasureConfigSuccess -> if (bulk?.id == event.requestId) {
                // Buffered per guid; a later result for the same guid replaces the earlier one.
                bulk.results[event.result.guid] = event.result.delayMillis
                // At most one flush is pending. The first result after a flush schedules one 500
                // ms later, and results in that window only join the buffer. For example, results
                // at 0, 100 and 400 ms are written together at 500 ms.
                if (scheduledFlush?.isActive != true) {
                    scheduledFlush = viewModelScope.launch {
                        delay(500)
                        flushPendingTestResults(bulk)
                    }
                }
            }
            is MainServiceEvent.MeasureConfigNotify -> if (bulk?.id == event.requestId) {
                _uiState.update { it.copy(status = MainStatus.Testing(event.content)) }
            }
            is MainServiceEvent.MeasureConfigFinish -> if (bulk?.id == event.requestId) finishBulk(bulk)
            is MainServiceEvent.MeasureConfigCancelled -> if (bulk?.id == event.requestId) finishBulk(bulk)
        }
    }

    private suspend fun finishBulk(bulk: MainTestRequests.Bulk) {
        // The pending flush job is handed over with the bulk; the field is then cleared, so the
        // first result of a new bulk schedules its own flush.
        handleServiceEventBlock(scheduledFlush, bulk)
        scheduledFlush = null
    }

    /** Tests the listed rows of the selected group: [key] 7 real ping, 8 tcping. */
    private fun testAll(key: Int) {
        // Only rows the search leaves visible are tested; with none, nothing happens and the
        // status is kept.
        val guids = currentServers().map { it.guid }
        if (guids.isEmpty()) return
        // A new bulk replaces a running one: pings in flight are cancelled, and their later events
        // no longer match the new id.
        if (testRequests.bulk != null) dataSource.cancelAllPing()
        val bulk = MainTestRequests.Bulk(Utils.getUuid())
        testRequests.bulk = bulk
        _uiState.update { it.copy(status = MainStatus.Testing()) }
        launchIo {
            // Old delays are cleared in storage and shown as 0 (untested) before the request goes
            // out, so the rows reset at once.
            dataSource.clearAllTestDelayResults(guids)
            updateDelays(guids.associateWith { 0L })
            // The group id is read when this IO job runs, not when testAll was called.
            dataSource.sendMsg2TestService(TestServiceMessage(key, uiState.value.selectedGroupId, guids), bulk.id)
        }
    }

    private suspend fun afterRemoval(count: Int? = null) {
        // Only callers that know a count get a toast; RemoveServer passes none.
        count?.let { toast(dataSource.getString(R.string.title_del_config_count, it)) }
        reloadRows()
        refreshSelectedGuid()
    }

    private fun selectGroup(groupId: String) {
        dataSource.setSelectedSubscriptionId(groupId)
        _uiState.update { it.copy(selectedGroupId = groupId) }
    }

    /**
     * Sets the status to Connected or Disconnected to match isRunning, dropping any test or
     * failure status.
     */
    private fun MainUiState.idle() = copy(status = if (isRunning) MainStatus.Connected else MainStatus.Disconnected)

    private fun launchIo(block: suspend () -> Unit) = viewModelScope.launch {
        // Counted on the main thread before the switch to IO, and the finally runs back on the
        // main thread. For example, with two overlapping jobs, the first to end leaves the count
        // at 1 and isLoading true.
        loadingJobs++
        _isLoading.value = true
        try {
            withContext(Dispatchers.IO) { block() }
        } finally {
            _isLoading.value = --loadingJobs > 0
        }
    }

    private suspend fun updateDelays(delays: Map<String, Long>) {
        cacheMutex.withLock {
            for ((groupId, rows) in groupDataCache) {
                // Rows with no entry in delays keep their old object; replacing values of existing
                // keys while iterating is allowed by ConcurrentHashMap.
                groupDataCache[groupId] = rows.map { row -> delays[row.guid]?.let { row.copy(testDelayMillis = it) } ?: row }
            }
        }
        // Published after the lock is released; publish only reads the cache.
        groupStates.keys.forEach(::publish)
    }

    /** Reloads every cached or observed group, and [selected]. */
    private suspend fun reloadRows(selected: String = uiState.value.selectedGroupId) =
        loadRows(groupStates.keys + groupDataCache.keys + selected)

    private suspend fun loadRows(groupIds: Set<String>) {
        // All groups are built on IO before the lock is taken, so the lock is held only for the
        // put.
        val loaded = withContext(Dispatchers.IO) { groupIds.associateWith(::buildRows) }
        cacheMutex.withLock { groupDataCache.putAll(loaded) }
        groupIds.forEach(::publish)
    }

    private fun buildRows(groupId: String): List<ServerRowUiModel> {
        // Badges are shown only in the "all" group.
        val badges = if (groupId.isEmpty()) {
            // Maps subscription id to the first letter of its remarks; subtracting "" drops any
            // entry under the empty id, so servers with that subscriptionId get no badge.
            dataSource.getSubscriptions().associate { it.guid to it.subscription.remarks.take(1) } - ""
        } else {
            emptyMap()
        }
        // Servers whose config fails to decode are left out of the rows.
        return dataSource.getServerGuidList(groupId).mapNotNull { guid ->
            val profile = dataSource.decodeServerConfig(guid) ?: return@mapNotNull null
            // statistics joins server and port with ":", skipping nulls: server "a" and port "443"
            // give "a:443", and a null port gives "a". The delay is 0 (untested) when no
            // affiliation info is stored.
            ServerRowUiModel(
                guid,
                profile.remarks,
                listOfNotNull(profile.server, profile.serverPort).joinToString(":"),
                badges[profile.subscriptionId].orEmpty(),
                profile.configType.name,
                dataSource.decodeAffiliationInfo(guid)?.testDelayMillis ?: 0L,
            )
        }
    }

    /**
     * An empty query matches every row, since contains("") is true; a group with nothing cached
     * gives an empty list.
     */
    private fun listedRows(groupId: String): List<ServerRowUiModel> {
        val query = uiState.value.searchQuery
        return groupDataCache[groupId].orEmpty().filter {
            it.remarks.contains(query, ignoreCase = true) || it.statistics.contains(query, ignoreCase = true)
        }
    }

    private fun publish(groupId: String) {
        // Groups without a requested flow are skipped; their rows stay only in the cache.
        groupStates[groupId]?.value = ServerGroupUiState(listedRows(groupId))
    }
}

/** The test requests whose answers the view model waits for. */
class MainTestRequests {
    /** The running test of many servers. */
    var bulk: Bulk? = null
    /** The request id of the running current-server test. */
    var current: String? = null

    /** A test of many servers; [results] holds delays per guid until the next flush. */
    data class Bulk(val id: String) {
        /**
         * A plain mutable map, written and drained only in viewModelScope code on the main thread.
         */
        val results = mutableMapOf<String, Long>()
    }
}
