package com.belvetec.ang.handler

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** The in-app notification bus; `AppNotificationBridge` shows what is posted here. */
object AppNotificationManager {
    private val events = MutableSharedFlow<AppNotificationData>(extraBufferCapacity = 16)
    val notifications: Flow<AppNotificationData> = events.asSharedFlow()

    /** Posts a notification; never suspends (dropped when the buffer is full). */
    fun show(message: CharSequence, type: AppNotificationType = AppNotificationType.NORMAL, durationMs: Long = 3000L) {
        events.tryEmit(AppNotificationData(message, type, durationMs))
    }
}

data class AppNotificationData(val message: CharSequence, val type: AppNotificationType, val durationMs: Long)

enum class AppNotificationType { NORMAL, SUCCESS, ERROR, INFO }
