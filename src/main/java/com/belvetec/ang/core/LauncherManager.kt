package com.belvetec.ang.core

import android.content.Context
import android.content.Intent
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.service.CoreService

/** Starts and stops the core service. */
object LauncherManager {
    fun startService(context: Context) {
        context.startService(Intent(context, CoreService::class.java))
    }

    /** Asks the running core service to stop; it answers 41. */
    fun stopService(context: Context) = MessageHelper.sendMsg2Service(context, 4, "")

    /** Stops the core service (its core stops as it goes), then starts it again when a server is selected. */
    fun restartService(context: Context) {
        context.stopService(Intent(context, CoreService::class.java))
        if (!MmkvManager.getSelectServer().isNullOrBlank()) startService(context)
    }
}
