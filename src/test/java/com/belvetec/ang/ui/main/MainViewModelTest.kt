/*
 * Exercises MainViewModel over a real MainRepository under Robolectric, feeding it actions,
 * imports, local HTTP subscriptions and broadcasts, then asserting on its state flows, on what is
 * stored and on the in-app notifications. A collector on Dispatchers.Unconfined copies every
 * notification as a message-to-type pair into a list that the test reads. The view model's work
 * finishes later, so tests poll with until, which runs the main looper in 50 ms steps for at most
 * 5 s. send posts an app-scoped broadcast with key, content and requestId extras, which is how
 * these tests raise service events without running a service.
 */
package com.belvetec.ang.ui.main

import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.GroupMapItem
import com.belvetec.ang.dto.LocateTarget
import com.belvetec.ang.dto.RealPingResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType.ERROR
import com.belvetec.ang.handler.AppNotificationType.NORMAL
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.util.Utils
import com.sun.net.httpserver.HttpServer
import java.io.Serializable
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** MainViewModel over a real MainRepository, as BaseMainActivity builds it. */
@RunWith(RobolectricTestRunner::class)
class MainViewModelTest {
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()
    /**
     * A copy-on-write list lets notifications be added from other threads while the test thread
     * iterates over it.
     */
    private val toasts = CopyOnWriteArrayList<Any>()
    private val scope = CoroutineScope(Dispatchers.Unconfined).apply {
        launch { AppNotificationManager.notifications.collect { toasts += it.message.toString() to it.type } }
    }
    private lateinit var vm: MainViewModel

    @After
    fun tearDown() = scope.cancel()

    /**
     * Every link is a vless link on port 443 named by its fragment, so rows show host:443 as
     * statistics and the name as remarks.
     */
    private fun link(host: String, name: String) = "vless://id@$host:443?type=tcp#$name"

    /** Opens the view model, imports [links] through it and returns the selected group's rows. */
    private fun open(vararg links: String): StateFlow<ServerGroupUiState> {
        vm = MainViewModel(app, MainRepository(app))
        // Waiting for the first profile page means imports and asserts start from a loaded state.
        runBlocking { vm.awaitInitialProfilePage() }
        if (links.isNotEmpty()) vm.importConfig(links.joinToString("\n"))
        // Waits until the selected group shows one row per link; with no links this holds at once.
        return vm.serverGroupState(vm.uiState.value.selectedGroupId).also { s -> until { s.value.rows.size == links.size } }
    }

    private fun until(ok: () -> Boolean) {
        val end = System.nanoTime() + 5_000_000_000
        while (!ok()) {
            check(System.nanoTime() < end) { "timed out" }
            // idleFor advances the main looper's clock so delayed tasks run; the sleep gives
            // background threads time to move on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(5)
        }
    }

    private fun send(key: Int, content: Serializable? = null, id: String? = null) = app.sendBroadcast(
        Intent("com.hbtcp.client.action.activity").setPackage(app.packageName)
            .putExtra("key", key).putExtra("content", content).putExtra("requestId", id)
    )

    private fun guids(rows: StateFlow<ServerGroupUiState>) = rows.value.rows.map { it.guid }

    @Test
    fun importListsGroupsAndRowsSearchFiltersAndSelectionIsStored() {
        // Imports go to the selected group, which starts as the first subscription, one; the
        // second one, two, stays empty.
        val (one, two) = listOf("One", "Two").map { MmkvManager.encodeSubscription("", SubscriptionItem(it)) }
        val rows = open(link("a.example", "Alpha"), link("b.example", "Beta"))
        assertEquals(listOf(GroupMapItem(one, "One"), GroupMapItem(two, "Two")), vm.uiState.value.groups)
        assertEquals(listOf("a.example:443", "b.example:443"), rows.value.rows.map { it.statistics })
        assertTrue("Imported 2 configs" to NORMAL in toasts)

        // Search text ALP keeps only Alpha, so matching here ignores case.
        vm.handle(MainAction.Search("ALP"))
        assertEquals(listOf("Alpha"), rows.value.rows.map { it.remarks })

        val beta = MainRepository(app).getServerGuidList(one)[1]
        vm.handle(MainAction.SelectServer(beta))
        // Switching groups keeps the selected server; both the group and the server are stored and
        // read back by a fresh repository.
        vm.handle(MainAction.SelectGroup(two))
        assertEquals(two, vm.uiState.value.selectedGroupId)
        assertEquals(beta, vm.uiState.value.selectedGuid)
        val stored = MainRepository(app)
        assertEquals(two, stored.getSelectedSubscriptionId())
        assertEquals(beta, stored.getSelectServer())

        // A subscription URL that yields no servers says the import failed.
        vm.importConfig("http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/x")
        until { "Import failed" to ERROR in toasts }
    }

    @Test
    fun serviceEventsTurnRunningAndStatus() {
        open()
        val state = vm.uiState
        // The key-31 broadcast makes the state running with Connected status; key 32 with a
        // message turns it into StartFailed carrying that message and shows an error notification;
        // key 41 after running returns it to Disconnected.
        send(31)
        until { state.value.isRunning }
        assertEquals(MainStatus.Connected, state.value.status)
        assertEquals("Connected", vm.formatStatus(state.value.status))

        send(32, "core died")
        until { !state.value.isRunning }
        assertEquals(MainStatus.StartFailed("core died"), state.value.status)
        assertEquals("core died", vm.formatStatus(state.value.status))
        assertTrue("Service failed to start" to ERROR in toasts)

        send(31)
        until { state.value.isRunning }
        send(41)
        until { !state.value.isRunning }
        assertEquals(MainStatus.Disconnected, state.value.status)
    }

    @Test
    fun bulkTestStoresEachDelayOnTheRowsAndEndsTheRequest() {
        val rows = open(link("a.example", "A"), link("b.example", "B"))
        val guids = guids(rows)
        vm.handle(MainAction.TestAllServers)
        // TestAllServers starts a service; the test reads the recorded start intent instead of
        // running that service.
        until { shadowOf(app).peekNextStartedService() != null }
        val intent = shadowOf(app).nextStartedService
        val id = intent.getStringExtra("requestId")!!
        // The message lists the row guids in order, and the intent's request id is the one the
        // view model keeps as its bulk request.
        assertEquals(TestServiceMessage(8, "", guids), intent.getSerializableExtra("key", TestServiceMessage::class.java))
        assertEquals(id, vm.testRequests.bulk?.id)

        // Progress sent under that id sets Testing status, formatted as Testing plus the progress
        // text.
        send(73, "1/2", id)
        until { vm.uiState.value.status == MainStatus.Testing("1/2") }
        assertEquals("Testing 1/2", vm.formatStatus(vm.uiState.value.status))
        val delays = listOf(120L, 80L)
        guids.zip(delays).forEach { (guid, delay) ->
            MmkvManager.encodeServerTestDelayMillis(guid, delay) // as the test service does before it answers
            send(72, RealPingResult(guid, delay), id)
        }
        until { rows.value.rows.map { it.testDelayMillis } == delays }

        // Ending the request clears the bulk request and returns status to Disconnected; the rows
        // keep their delays, and the stored test reports hold the same set of delays.
        send(74, id = id)
        until { vm.testRequests.bulk == null && vm.uiState.value.status == MainStatus.Disconnected }
        assertEquals(delays, rows.value.rows.map { it.testDelayMillis })
        val reports = MainRepository(app).loadHbtcpTestReports()!!.reports.values
        assertEquals(delays.toSet(), reports.map { it.delayMillis }.toSet())
    }

    @Test
    fun updateBringsTheSubscriptionsServersAndMoveKeepsTheNewOrder() {
        val body = listOf("a", "b", "c").joinToString("\n") { link("$it.example", it) }
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // A response length of 0 makes HttpServer send the body chunked, so the three links
            // can be written without a known length.
            createContext("/") { it.sendResponseHeaders(200, 0); it.responseBody.use { o -> o.write(body.toByteArray()) } }
            start()
        }
        val sub = MmkvManager.encodeSubscription("", SubscriptionItem("S", "http://127.0.0.1:${server.address.port}/"))
        val rows = try {
            open()
            vm.handle(MainAction.UpdateSubscriptions)
            vm.serverGroupState(sub).also { s -> until { s.value.rows.size == 3 } }
        } finally {
            // Stopped in finally so the server does not stay up when until times out.
            server.stop(0)
        }
        assertTrue("3 configs updated" to NORMAL in toasts)

        val (a, b, c) = guids(rows)
        // Moving a onto c, which is further down, puts a in c's place: [a, b, c] becomes [b, c,
        // a], and the repository stores the same order.
        vm.handle(MainAction.MoveServer(sub, a, c))
        until { guids(rows) == listOf(b, c, a) }
        assertEquals(listOf(b, c, a), MainRepository(app).getServerGuidList(sub))
    }

    @Test
    fun exportSortAndLocate() {
        val links = listOf(link("a.example", "A"), link("b.example", "B"), link("c.example", "C"))
        val rows = open(*links.toTypedArray())
        val (a, b, c) = guids(rows)
        vm.handle(MainAction.ExportAll)
        until { "Exported 3 configs" to NORMAL in toasts }
        // Export copies the links to the clipboard in row order, joined by newlines.
        assertEquals(links.joinToString("\n"), Utils.getClipboard(app))

        // Sorting by test results puts the 100 ms server before the 300 ms one and the failed -1
        // last, giving c, a, b.
        listOf(a to 300L, b to -1L, c to 100L).forEach { (g, d) -> MmkvManager.encodeServerTestDelayMillis(g, d) }
        vm.handle(MainAction.SortByTestResults)
        until { guids(rows) == listOf(c, a, b) }

        vm.handle(MainAction.SelectServer(a))
        vm.handle(MainAction.LocateSelectedServer)
        // With no subscriptions here the locate target's group id is empty; handling the target
        // clears it.
        val target = LocateTarget("", a)
        assertEquals(target, vm.uiState.value.locateTarget)
        vm.handle(MainAction.LocateHandled(target))
        assertNull(vm.uiState.value.locateTarget)
    }

    @Test
    fun removalsDropTheDuplicateTheInvalidAndOne() {
        // The two a.example links differ only in name, and RemoveDuplicates keeps the first, so
        // names do not decide what counts as a duplicate.
        val rows = open(link("a.example", "A"), link("a.example", "A again"), link("b.example", "B"), link("c.example", "C"))
        val (a, _, b, c) = guids(rows)
        vm.handle(MainAction.RemoveDuplicates)
        until { guids(rows) == listOf(a, b, c) }

        MmkvManager.encodeServerTestDelayMillis(b, -1)
        vm.handle(MainAction.RemoveInvalid)
        until { guids(rows) == listOf(a, c) }
        // One Deleted 1 configs notification came from the duplicate removal and one from the
        // invalid removal.
        assertEquals(2, toasts.count { it == "Deleted 1 configs" to NORMAL })

        vm.handle(MainAction.RemoveServer(c))
        until { guids(rows) == listOf(a) }
        // Removing c drops it from the all-servers list too, leaving only a.
        assertEquals(listOf(a), MainRepository(app).getServerGuidList(""))
    }
}
