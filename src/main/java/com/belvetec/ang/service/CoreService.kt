/*
 * Runs the proxy core for the selected server while the service lives and answers the activity
 * over broadcasts. onStartCommand restarts the core with the selected profile and the routing
 * rulesets. It stops the service when no server is selected or the start fails. The receiver
 * registered in onCreate handles status, stop and delay-test requests. onDestroy stops a running
 * core and then unregisters. Every answer goes out through send.
 */
package com.belvetec.ang.service

import android.app.Activity
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.IBinder
import androidx.core.content.ContextCompat
import com.belvetec.ang.R
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import java.io.Serializable
import kotlin.concurrent.thread
import libcore.CoreEngine

/** Runs the proxy core for the selected server and answers the activity's messages. */
class CoreService : Service() {
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.getIntExtra("key", 0)) {
                // Key 1 asks for status: the answer is 11 when the core runs and 12 otherwise.
                1 -> send(if (CoreEngine.isRunning()) 11 else 12)
                4 -> {
                    CoreEngine.stop()
                    send(41)
                    stopSelf()
                }
                6 -> if (CoreEngine.isRunning()) {
                    // Setting RESULT_OK marks the ordered broadcast as taken, which
                    // sendMsg2ServiceForResult reports as delivered; with the core stopped nothing
                    // answers.
                    if (isOrderedBroadcast) resultCode = Activity.RESULT_OK
                    val requestId = intent.getStringExtra("content")
                    // The delay is measured on a new thread so the receiver returns at once; a
                    // negative delay is sent together with a failure message.
                    thread {
                        val delay = CoreEngine.measureDelay()
                        send(61, ConnectionTestResult(delay, if (delay < 0) getString(R.string.toast_failure) else null), requestId)
                    }
                }
            }
        }
    }

    override fun onCreate() {
        super.onCreate()
        ContextCompat.registerReceiver(this, receiver, IntentFilter("com.hbtcp.client.action.service"), Utils.receiverFlags())
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val profile = MmkvManager.getSelectServer()?.takeIf { it.isNotBlank() }?.let { MmkvManager.decodeServerConfig(it) }
        if (profile == null) {
            send(32, getString(R.string.toast_no_server_selected))
            stopSelf()
            return START_NOT_STICKY
        }
        // Any running core stops first, so each start command restarts it with the current
        // selection.
        CoreEngine.stop()
        val settings = Gson().toJson(mapOf("profile" to profile, "routing" to MmkvManager.decodeRoutingRulesets()))
        if (CoreEngine.start(profile.server.orEmpty(), profile.serverPort?.toIntOrNull() ?: 0, settings)) {
            send(31)
            send(11)
        } else {
            LogUtil.e("com.hbtcp.client", "Core failed to start for ${profile.remarks}")
            send(32, getString(R.string.toast_core_start_failure))
            stopSelf()
        }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (CoreEngine.isRunning()) {
            CoreEngine.stop()
            send(41)
        }
        unregisterReceiver(receiver)
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    private fun send(key: Int, content: Serializable? = null, requestId: String? = null) =
        MessageHelper.sendMsg2UI(this, key, content, requestId)
}
