/*
 * Passes messages between the app and its services as broadcasts limited to the app's package,
 * keyed by an int "key", and starts TestService explicitly. The service action reaches
 * CoreService's receiver. The activity action carries answers back with an optional requestId, so
 * a caller can match each answer to its request.
 */
package com.belvetec.ang.helper

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.service.TestService
import java.io.Serializable

/** Messages between the app and its services. */
object MessageHelper {
    private fun serviceIntent(context: Context, what: Int, content: String) =
        Intent("com.hbtcp.client.action.service").setPackage(context.packageName)
            .putExtra("key", what).putExtra("content", content)

    fun sendMsg2Service(context: Context, what: Int, content: String) {
        context.sendBroadcast(serviceIntent(context, what, content))
    }

    /** [onResult] gets true only when the running core service took the message. */
    fun sendMsg2ServiceForResult(context: Context, what: Int, content: String, onResult: (delivered: Boolean) -> Unit) {
        // The result starts as RESULT_CANCELED; only a receiver that sets RESULT_OK (CoreService
        // for key 6 while its core runs) changes it, and the final receiver reads it after all
        // others.
        context.sendOrderedBroadcast(
            serviceIntent(context, what, content), null,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context?, intent: Intent?) = onResult(resultCode == Activity.RESULT_OK)
            },
            null, Activity.RESULT_CANCELED, null, null
        )
    }

    fun sendMsg2TestService(context: Context, msg: TestServiceMessage, requestId: String?) {
        // The message travels as a Serializable extra and reaches TestService's onStartCommand.
        context.startService(Intent(context, TestService::class.java).putExtra("key", msg).putExtra("requestId", requestId))
    }

    /** An answer of a service to the activity. */
    fun sendMsg2UI(context: Context, what: Int, content: Serializable? = null, requestId: String? = null) {
        context.sendBroadcast(
            Intent("com.hbtcp.client.action.activity").setPackage(context.packageName)
                .putExtra("key", what).putExtra("content", content).putExtra("requestId", requestId)
        )
    }
}
