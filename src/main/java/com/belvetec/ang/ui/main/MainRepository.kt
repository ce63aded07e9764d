/*
 * Implements the main screen's data source on top of app-wide storage, configuration helpers and
 * broadcast messaging. Settings, servers and test reports are read and written through
 * MmkvManager, subscription and sharing work goes to AngConfigManager, and requests to the
 * background service go out through MessageHelper. Service replies come back as broadcasts to
 * serviceReceiver, which maps them to MainServiceEvent values and queues them in an unlimited
 * channel that is exposed as mainServiceEvent. Construction registers the receiver and the service
 * client, and close() undoes both and ends the flow; only its first call has any effect.
 */
package com.belvetec.ang.ui.main

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.os.Build
import androidx.core.content.ContextCompat
import com.belvetec.ang.AngApplication
import com.belvetec.ang.R
import com.belvetec.ang.core.LauncherManager
import com.belvetec.ang.dto.ConnectionTestResult
import com.belvetec.ang.dto.RealPingResult
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.HbtcpNodeTestReports
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.enums.RoutingType
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.AppLocaleManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.handler.SettingsManager
import com.belvetec.ang.handler.SubscriptionUpdater
import com.belvetec.ang.helper.MessageHelper
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.receiveAsFlow

/**
 * AngApplication-backed implementation of [MainDataSource].
 */
class MainRepository(private val app: AngApplication) : MainDataSource {
    private companion object {
        @Deprecated(
            message = "Compatibility only.",
            level = DeprecationLevel.HIDDEN
        )
        const val HBTCP_GLOBAL_MODE = "hbtcp_global_mode_v1"
    }

    /**
     * Set once by close(); compareAndSet on it lets exactly one caller run the teardown, even
     * across threads.
     */
    private val closed = AtomicBoolean(false)
    /**
     * Unlimited capacity means trySend is never refused for lack of space while the channel is
     * open. After close(), trySend fails without throwing, so late broadcasts are dropped quietly.
     */
    private val mainServiceEventChannel = Channel<MainServiceEvent>(Channel.UNLIMITED)

    /**
     * receiveAsFlow hands each event to only one collector, so several collectors would split the
     * events between them rather than each seeing all of them.
     */
    override val mainServiceEvent: Flow<MainServiceEvent> = mainServiceEventChannel.receiveAsFlow()

    private val serviceReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            intent ?: return
            // A missing requestId becomes "" rather than null, so every event that carries one
            // gets a non-null string.
            val requestId = intent.getStringExtra("requestId").orEmpty()
            // Message keys sent by the service
            val event = when (intent.getIntExtra("key", 0)) {
                31 -> MainServiceEvent.StateStartSuccess
                32 -> MainServiceEvent.StateStartFailure(
                    intent.getStringExtra("content")
                )
                41 -> MainServiceEvent.StateStopSuccess
                11 -> MainServiceEvent.StateRunning
                12 -> MainServiceEvent.StateNotRunning
                // API 33 and above use the typed getSerializableExtra. Older versions use the
                // untyped call with a safe cast, so a payload of the wrong type becomes null
                // rather than throwing.
                72 -> {
                    val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra("content", RealPingResult::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra("content") as? RealPingResult
                    }
                    // A null payload gives a null event, and the "?: return" below drops the
                    // broadcast.
                    result?.let { MainServiceEvent.MeasureConfigSuccess(it, requestId) }
                }

                61 -> {
                    val result = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        intent.getSerializableExtra("content", ConnectionTestResult::class.java)
                    } else {
                        @Suppress("DEPRECATION")
                        intent.getSerializableExtra("content") as? ConnectionTestResult
                    }
                    result?.let { MainServiceEvent.MeasureDelayResult(it, requestId) }
                }

                71 -> MainServiceEvent.MeasureConfigCancelled(requestId)
                62 -> MainServiceEvent.MeasureDelayCancelled(requestId)
                // Missing content is sent on as "".
                73 -> MainServiceEvent.MeasureConfigNotify(
                    intent.getStringExtra("content").orEmpty(),
                    requestId
                )
                74 -> MainServiceEvent.MeasureConfigFinish(requestId)
                else -> null
            } ?: return
            // Unknown keys reach the else branch and return before this line; an absent key
            // defaults to 0 and is dropped the same way. The result of trySend is ignored.
            mainServiceEventChannel.trySend(event)
        }
    }

    init {
        // The receiver is registered before the client registration message is sent, so any
        // broadcast sent in reply can already be received.
        ContextCompat.registerReceiver(
            app,
            serviceReceiver,
            IntentFilter("com.hbtcp.client.action.activity"),
            Utils.receiverFlags()
        )
        // Register as a client of the service
        MessageHelper.sendMsg2Service(app, 1, "")
    }

    /**
     * Built fresh on each call instead of being cached.
     */
    private fun getLocalizedContext(): Context = AppLocaleManager.localizedContext(app)

    /**
     * Stops communication channels owned by this repository.
     */
    override fun close() {
        // A second or concurrent call returns here without sending, unregistering or closing
        // anything again.
        if (!closed.compareAndSet(false, true)) return
        // Each teardown step sits in its own runCatching, so a failure is only logged and the
        // later steps still run; closing the channel comes last.
        runCatching { MessageHelper.sendMsg2Service(app, 2, "") }
            .onFailure { LogUtil.e("com.hbtcp.client", "Failed to unregister service client", it) }
        runCatching { app.unregisterReceiver(serviceReceiver) }
            .onFailure { LogUtil.e("com.hbtcp.client", "Failed to unregister main service receiver", it) }
        mainServiceEventChannel.close()
    }

    /**
     * Returns "" when nothing is stored.
     */
    override fun getSelectedSubscriptionId(): String = MmkvManager.decodeSettingsString("cache_subscription_id", "").orEmpty()
    override fun setSelectedSubscriptionId(id: String) {
        MmkvManager.encodeSettings("cache_subscription_id", id)
    }
    override fun getSelectServer(): String? = MmkvManager.getSelectServer()
    override fun setSelectServer(guid: String) = MmkvManager.setSelectServer(guid)
    override fun getHbtcpGlobalMode(): Boolean = MmkvManager.decodeSettingsBool("hbtcp_global_mode_v1", false)
    /**
     * The routing rulesets are reset from presets before the flag is stored, and the service is
     * restarted only after both. Enabling uses RoutingType.GLOBAL, and disabling uses
     * RoutingType.WHITE.
     */
    override fun setHbtcpGlobalMode(enabled: Boolean) {
        SettingsManager.resetRoutingRulesetsFromPresets(
            getLocalizedContext(),
            if (enabled) RoutingType.GLOBAL else RoutingType.WHITE
        )
        MmkvManager.encodeSettings("hbtcp_global_mode_v1", enabled)
        LauncherManager.restartService(app)
    }
    override fun getConfirmRemove(): Boolean = MmkvManager.decodeSettingsBool("pref_confirm_remove", false)
    override fun getDoubleColumnDisplay(): Boolean = MmkvManager.decodeSettingsBool("pref_double_column_display", false)
    override fun isGroupAllDisplayEnabled(): Boolean = MmkvManager.decodeSettingsBool("pref_group_all_display")

    override fun getString(resId: Int): String = getLocalizedContext().getString(resId)
    override fun getString(resId: Int, vararg formatArgs: Any): String = getLocalizedContext().getString(resId, *formatArgs)

    /**
     * When "all" display is on, a pseudo-subscription with id "" and the localized label goes
     * first. For example, two stored subscriptions give a list of three, led by the "" entry.
     */
    override fun getSubscriptions(): List<SubscriptionCache> {
        val result = mutableListOf<SubscriptionCache>()
        if (isGroupAllDisplayEnabled()) {
            result.add(SubscriptionCache("", SubscriptionItem().apply {
                remarks = getLocalizedContext().getString(R.string.filter_config_all)
            }))
        }
        result.addAll(MmkvManager.decodeSubscriptions())
        return result
    }

    override fun getSubscriptionItem(id: String): SubscriptionItem? = MmkvManager.decodeSubscription(id)
    override fun getServerGuidList(groupId: String): List<String> = MmkvManager.decodeGroupServerList(groupId)
    override fun decodeServerConfig(guid: String): ProfileItem? = MmkvManager.decodeServerConfig(guid)
    override fun decodeAffiliationInfo(guid: String): ServerAffiliationInfo? = MmkvManager.decodeServerAffiliationInfo(guid)
    /**
     * Raw server data is read and passed on only for CUSTOM profiles; every other type passes
     * null.
     */
    override fun getHbtcpTestKey(guid: String, profile: ProfileItem): String =
        hbtcpTestKey(profile, if (profile.configType == EConfigType.CUSTOM) MmkvManager.decodeServerRaw(guid) else null)

    override fun loadHbtcpTestReports(): HbtcpNodeTestReports? = MmkvManager.decodeHbtcpTestReports()
    override fun saveHbtcpTestReports(reports: HbtcpNodeTestReports) = MmkvManager.encodeHbtcpTestReports(reports)
    override fun moveServerInGroup(groupId: String, fromGuid: String, toGuid: String): List<String> =
        MmkvManager.moveServerInGroup(groupId, fromGuid, toGuid)
    override fun removeServer(guid: String) = MmkvManager.removeServer(guid)
    override fun removeAllServer(): Int = MmkvManager.removeAllServer()
    override fun removeInvalidServerByGuid(guid: String): Int = MmkvManager.removeInvalidServer(guid)
    /**
     * An empty groupId passes "" straight to removeInvalidServer. Otherwise the per-guid counts
     * for the group's servers are added up; for example, counts of 1, 0 and 2 return 3.
     */
    override fun removeInvalidServersInGroup(groupId: String): Int =
        if (groupId.isEmpty()) MmkvManager.removeInvalidServer("") else getServerGuidList(groupId).sumOf { removeInvalidServerByGuid(it) }
    override fun clearAllTestDelayResults(guids: List<String>) = MmkvManager.clearAllTestDelayResults(guids)
    override fun sortByTestResultsForSub(subId: String) = AngConfigManager.sortByTestResultsForSub(subId)
    override fun getSubsList(): List<String> = MmkvManager.decodeSubsList()
    override suspend fun importBatchConfig(
        server: String?,
        subscriptionId: String,
        updateUI: Boolean
    ): Pair<Int, Int> {
        // The input is trimmed before use. If it is a valid subscription URL that exactly matches
        // a stored subscription's url, that subscription is refreshed instead of imported, and the
        // method returns (configCount, successCount). Anything else, including null or blank
        // input, goes to importBatchConfig as the trimmed value.
        val trimmedUrl = server?.trim()
        if (!trimmedUrl.isNullOrEmpty() && Utils.isValidSubUrl(trimmedUrl)) {
            MmkvManager.decodeSubscriptions().firstOrNull { it.subscription.url == trimmedUrl }?.let { subscription ->
                val update = AngConfigManager.updateConfigViaSub(subscription)
                return update.configCount to update.successCount
            }
        }
        return AngConfigManager.importBatchConfig(trimmedUrl, subscriptionId, updateUI)
    }

    override fun updateConfigViaSubAll(): SubscriptionUpdateResult = AngConfigManager.updateConfigViaSubAll()
    override suspend fun refreshSubscriptionsOnOpen(): SubscriptionUpdateResult =
        AngConfigManager.refreshSubscriptionsOnOpen(app)
    override fun updateConfigViaSub(subscriptionCache: SubscriptionCache): SubscriptionUpdateResult =
        AngConfigManager.updateConfigViaSub(subscriptionCache)
    override fun shareNonCustomConfigsToClipboard(guids: List<String>): Int = AngConfigManager.shareNonCustomConfigsToClipboard(app, guids)
    override fun share2QRCode(guid: String): Bitmap? = AngConfigManager.share2QRCode(guid)
    /**
     * The integer status becomes a Boolean that is true only when the call returns 0.
     */
    override fun share2Clipboard(guid: String): Boolean = AngConfigManager.share2Clipboard(app, guid) == 0
    override fun sendMsg2Service(msgId: Int, content: String) = MessageHelper.sendMsg2Service(app, msgId, content)
    override fun sendMsg2TestService(msg: TestServiceMessage, requestId: String?) = MessageHelper.sendMsg2TestService(app, msg, requestId)
    /**
     * Sends the message with no explicit request id.
     */
    override fun cancelAllPing() = sendMsg2TestService(
        TestServiceMessage(71)
    )
    /**
     * If the message is not delivered, a MeasureDelayCancelled event with the same requestId is
     * queued, so collectors still see an end for that request. A delivered send queues nothing
     * here.
     */
    override fun testCurrentServerRealPing(requestId: String) {
        MessageHelper.sendMsg2ServiceForResult(
            app,
            6,
            requestId,
            { delivered ->
                if (!delivered) {
                    mainServiceEventChannel.trySend(MainServiceEvent.MeasureDelayCancelled(requestId))
                }
            }
        )
    }
    override fun syncSubscriptions() = SubscriptionUpdater.sync(app)
    /**
     * Routing defaults are updated before asset initialization runs, both on the application
     * context.
     */
    override fun initAssets() {
        SettingsManager.updateHbtcpRoutingDefaults(app)
        SettingsManager.initAssets(app, app.assets)
    }
}
