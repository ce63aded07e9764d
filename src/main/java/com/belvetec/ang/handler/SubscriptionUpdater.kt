package com.belvetec.ang.handler

import android.content.Context
import kotlin.concurrent.thread

/** Keeps the subscriptions up to date when the auto-update setting is on. */
object SubscriptionUpdater {
    fun sync(context: Context) {
        if (MmkvManager.decodeSettingsBool("pref_auto_update_subscription")) {
            thread(name = "subscription-update") { AngConfigManager.updateConfigViaSubAll() }
        }
    }
}
