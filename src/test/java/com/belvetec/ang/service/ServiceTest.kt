/*
 * Runs the core service and the test service under Robolectric and checks the MainServiceEvent
 * values that MainRepository emits for starting, stopping, single and bulk delay tests, and their
 * failures. Servers point at loopback ports taken from a ServerSocket, which accept connections
 * while the socket is open and are closed once it has been closed. Robolectric does not start
 * services by itself, so upTo plays that part and pumps the main looper until the wanted event has
 * been collected. A collector started with the test instance gathers events into a list, and
 * tearDown destroys the services still alive, closes the repository and cancels that collector.
 */
package com.belvetec.ang.service

import android.app.Service
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.ui.main.MainServiceEvent
import com.belvetec.ang.ui.main.MainServiceEvent.MeasureConfigCancelled
import com.belvetec.ang.ui.main.MainServiceEvent.MeasureConfigFinish
import com.belvetec.ang.ui.main.MainServiceEvent.MeasureConfigSuccess
import com.belvetec.ang.ui.main.MainServiceEvent.MeasureDelayCancelled
import com.belvetec.ang.ui.main.MainServiceEvent.MeasureDelayResult
import java.net.InetAddress
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** The core and test services, driven through MainRepository; the test plays the OS creating started services. */
@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    private val app = ApplicationProvider.getApplicationContext<AngApplication>()
    private val repo = MainRepository(app)
    private val events = mutableListOf<MainServiceEvent>()
    /**
     * Dispatchers.Unconfined runs the collector in the emitting thread, so events land in the list
     * without another dispatcher having to run.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined).apply { launch { repo.mainServiceEvent.collect { events += it } } }
    /**
     * Keyed by service class name, so a further start intent for a live service reuses its
     * controller instead of creating the service again.
     */
    private val services = mutableMapOf<String, ServiceController<out Service>>()
    private val lo = InetAddress.getByName("127.0.0.1")

    @After
    fun tearDown() {
        services.values.forEach { it.destroy() }
        repo.close()
        scope.cancel()
    }

    private fun server(port: Int) = MmkvManager.encodeServerConfig("", ProfileItem(remarks = "s$port", server = "127.0.0.1", serverPort = "$port"))

    /**
     * Plays the OS (creates and starts started services, destroys those that stopped themselves) and idles the
     * main looper until an event matches [last]; returns and drops the events up to it. At most 5 s.
     */
    private fun upTo(last: (MainServiceEvent) -> Boolean): List<MainServiceEvent> {
        // 5_000_000_000 ns is the 5 s limit; on timeout the assertion message shows the events
        // gathered so far.
        val end = System.nanoTime() + 5_000_000_000L
        while (events.none(last)) {
            assertTrue("timed out, got $events", System.nanoTime() < end)
            // At most one start intent is handled per pass; further ones wait for the next pass of
            // the loop.
            shadowOf(app).nextStartedService?.let { i ->
                val name = i.component!!.className
                services.getOrPut(name) { Robolectric.buildService(Class.forName(name).asSubclass(Service::class.java), i).create() }
                    .withIntent(i).startCommand(0, 1)
            }
            shadowOf(Looper.getMainLooper()).idle()
            // Checked after idling, so a service that called stopSelf during this pass is
            // destroyed and dropped, and a later start intent builds a fresh one.
            services.entries.removeAll { (_, c) -> shadowOf(c.get()).isStoppedBySelf.also { if (it) c.destroy() } }
            Thread.sleep(10)
        }
        // n counts the events through the first match: with [StateStartSuccess, StateRunning] and
        // a match on StateRunning, n is 2, both are returned and removed, and later events stay
        // for the next call; a predicate of true returns only the first event.
        val n = events.indexOfFirst(last) + 1
        return events.take(n).also { repeat(n) { events.removeAt(0) } }
    }

    @Test
    fun startMeasureAndStopTheSelectedServer() = ServerSocket(0, 50, lo).use { s ->
        repo.setSelectServer(server(s.localPort))
        LauncherManager.startService(app)
        assertEquals(listOf(MainServiceEvent.StateStartSuccess, MainServiceEvent.StateRunning), upTo { it == MainServiceEvent.StateRunning })

        repo.testCurrentServerRealPing("r1")
        // The test answers with exactly one event; comparing against a ConnectionTestResult built
        // from the same delay means every other field must equal its default.
        val r = upTo { true }.single() as MeasureDelayResult
        assertEquals(ConnectionTestResult(r.result.delayMillis) to "r1", r.result to r.requestId)
        assertTrue(r.result.delayMillis >= 1)

        LauncherManager.stopService(app)
        assertEquals(listOf(MainServiceEvent.StateStopSuccess), upTo { true })
    }

    @Test
    fun bulkTestReportsAndStoresEachServerThenCancels() = ServerSocket(0, 50, lo).use { s ->
        val open = server(s.localPort)
        // This socket is closed by use before the test runs, so nothing listens on that port.
        val closed = server(ServerSocket(0, 50, lo).use { it.localPort })
        // Both guids go out under request id req; each gets a MeasureConfigSuccess with that id
        // before MeasureConfigFinish, the open port a delay of 0 or more and the closed one a
        // negative delay, which is also stored in its affiliation info.
        repo.sendMsg2TestService(TestServiceMessage(7, "", listOf(open, closed)), "req")
        val ev = upTo { it is MeasureConfigFinish }
        assertEquals(MeasureConfigFinish("req"), ev.last())
        val delays = ev.filterIsInstance<MeasureConfigSuccess>().onEach { assertEquals("req", it.requestId) }
            .associate { it.result.guid to it.result.delayMillis }
        assertEquals(setOf(open, closed), delays.keys)
        assertTrue(delays.getValue(open) >= 0 && delays.getValue(closed) < 0)
        assertEquals(delays[closed], repo.decodeAffiliationInfo(closed)?.testDelayMillis)

        repo.cancelAllPing()
        // Cancelling all pings reports MeasureConfigCancelled with an empty request id, not req.
        assertEquals(MeasureConfigCancelled(""), upTo { it is MeasureConfigCancelled }.last())
    }

    @Test
    fun failuresStillAnswer() {
        // No server selected: the start fails with the reason.
        LauncherManager.startService(app)
        assertEquals(listOf(MainServiceEvent.StateStartFailure(app.getString(R.string.toast_no_server_selected))), upTo { true })
        // No running service takes the current-server test: it ends as cancelled for the same id.
        repo.testCurrentServerRealPing("r2")
        assertEquals(listOf(MeasureDelayCancelled("r2")), upTo { true })
        // A running core whose server's port is closed answers the test with the failure.
        repo.setSelectServer(server(ServerSocket(0, 50, lo).use { it.localPort }))
        LauncherManager.startService(app)
        // The test below must wait for StateRunning; before that no service takes it and it would
        // end as cancelled, as with r2.
        upTo { it == MainServiceEvent.StateRunning }
        repo.testCurrentServerRealPing("r3")
        // A failed test answers with delay -1 and the toast_failure string as its message.
        assertEquals(MeasureDelayResult(ConnectionTestResult(-1, app.getString(R.string.toast_failure)), "r3"), upTo { true }.single())
    }
}
