/*
 * Runs delay tests for stored server profiles in the background and reports the results to the UI
 * through MessageHelper. onStartCommand reads a TestServiceMessage from the intent. Keys 7 and 8
 * test the given guids, or the list MmkvManager returns for msg.subscriptionId when none are
 * given, and key 71 cancels by bumping the generation counter. Each guid is measured on a pool of
 * eight threads, its delay is stored, and the service sends 72 with the result, 73 with progress
 * and 74 after the last guid, each with the request's requestId.
 */
package com.belvetec.ang.service

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.belvetec.ang.dto.RealPingResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import java.io.Serializable
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import libcore.CoreEngine

/** Measures server delays (real ping and tcping both time a TCP connect to server:port) and reports each. */
class TestService : Service() {
    private val executor = Executors.newFixedThreadPool(8)
    /** Bumped by a cancel: work of an older generation stops reporting. */
    private val generation = AtomicInteger()

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        @Suppress("DEPRECATION")
        val msg = intent?.getSerializableExtra("key") as? TestServiceMessage ?: return START_NOT_STICKY
        val requestId = intent.getStringExtra("requestId")
        when (msg.key) {
            7, 8 -> test(msg, requestId)
            71 -> {
                // After this, every queued or running job of an earlier test sees a stale
                // generation and reports nothing; the 71 reply confirms the cancel.
                generation.incrementAndGet()
                send(71, null, requestId)
            }
        }
        return START_NOT_STICKY
    }

    private fun test(msg: TestServiceMessage, requestId: String?) {
        val guids = msg.serverGuids.ifEmpty { MmkvManager.decodeGroupServerList(msg.subscriptionId) }
        // With nothing to test, 74 is sent at once, with no 72 or 73 before it.
        if (guids.isEmpty()) return send(74, null, requestId)
        val gen = generation.get()
        val done = AtomicInteger()
        guids.forEach { guid ->
            executor.execute {
                // The generation is checked before measuring and again after it, because a cancel
                // can arrive while measureDelay blocks.
                if (gen != generation.get()) return@execute
                val profile = MmkvManager.decodeServerConfig(guid)
                // A missing profile or a non-numeric port gives -1 without measuring; port "443"
                // calls measureDelay(server, 443), with a null server passed as "".
                val delay = profile?.serverPort?.toIntOrNull()?.let { CoreEngine.measureDelay(profile.server.orEmpty(), it) } ?: -1L
                if (gen != generation.get()) return@execute
                MmkvManager.encodeServerTestDelayMillis(guid, delay)
                send(72, RealPingResult(guid, delay), requestId)
                // With 3 guids, progress reads 1/3, 2/3, 3/3, and only the job that reaches 3
                // sends 74; jobs skipped after a cancel never count, so no 74 follows a cancel.
                val n = done.incrementAndGet()
                send(73, "$n/${guids.size}", requestId)
                if (n == guids.size) send(74, null, requestId)
            }
        }
    }

    override fun onDestroy() {
        executor.shutdownNow()
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun send(key: Int, content: Serializable?, requestId: String?) =
        MessageHelper.sendMsg2UI(this, key, content, requestId)
}
