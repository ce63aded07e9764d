/*
 * Declares the storage, settings, string and service operations MainViewModel works over, so it
 * can be built over any implementation. Most reads and writes are called from IO coroutines in the
 * view model. mainServiceEvent is collected for the view model's whole life, and close is called
 * when the view model is cleared. Test requests carry a request id that comes back inside
 * MainServiceEvent, which is how each answer is matched to its request.
 */
package com.belvetec.ang.ui.main

import android.graphics.Bitmap
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.TestServiceMessage
import com.belvetec.ang.dto.entities.HbtcpNodeTestReports
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import kotlinx.coroutines.flow.Flow

/**
 * Everything the main screen reads, stores and sends, as [MainRepository] provides it.
 */
interface MainDataSource {
    /**
     * Collected once from the view model's init; each event goes to onServiceEvent in arrival
     * order.
     */
    val mainServiceEvent: Flow<MainServiceEvent>
    fun close()
    fun getSelectedSubscriptionId(): String
    fun setSelectedSubscriptionId(id: String)
    fun getSelectServer(): String?
    fun setSelectServer(guid: String)
    fun getHbtcpGlobalMode(): Boolean
    fun setHbtcpGlobalMode(enabled: Boolean)
    fun getConfirmRemove(): Boolean
    fun getDoubleColumnDisplay(): Boolean
    fun isGroupAllDisplayEnabled(): Boolean
    fun getString(resId: Int): String
    fun getString(resId: Int, vararg formatArgs: Any): String
    fun getSubscriptions(): List<SubscriptionCache>
    fun getSubscriptionItem(id: String): SubscriptionItem?
    fun getServerGuidList(groupId: String): List<String>
    fun decodeServerConfig(guid: String): ProfileItem?
    fun decodeAffiliationInfo(guid: String): ServerAffiliationInfo?
    fun getHbtcpTestKey(guid: String, profile: ProfileItem): String
    fun loadHbtcpTestReports(): HbtcpNodeTestReports?
    fun saveHbtcpTestReports(reports: HbtcpNodeTestReports)
    /** Returns the group's saved order; null means not saved. */
    fun moveServerInGroup(groupId: String, fromGuid: String, toGuid: String): List<String>?
    fun removeServer(guid: String)
    fun removeAllServer(): Int
    fun removeInvalidServerByGuid(guid: String): Int
    /**
     * The returned count is shown in a toast by afterRemoval.
     */
    fun removeInvalidServersInGroup(groupId: String): Int
    fun clearAllTestDelayResults(guids: List<String>)
    fun sortByTestResultsForSub(subId: String)
    fun getSubsList(): List<String>
    suspend fun importBatchConfig(server: String?, subscriptionId: String, updateUI: Boolean): Pair<Int, Int>
    fun updateConfigViaSubAll(): SubscriptionUpdateResult
    suspend fun refreshSubscriptionsOnOpen(): SubscriptionUpdateResult
    fun updateConfigViaSub(subscriptionCache: SubscriptionCache): SubscriptionUpdateResult
    fun shareNonCustomConfigsToClipboard(guids: List<String>): Int
    fun share2QRCode(guid: String): Bitmap?
    fun share2Clipboard(guid: String): Boolean
    fun sendMsg2Service(msgId: Int, content: String)
    /**
     * A bulk test passes its Bulk id here so the MeasureConfig events that come back can be
     * matched to it.
     */
    fun sendMsg2TestService(msg: TestServiceMessage, requestId: String? = null)
    fun cancelAllPing()
    /**
     * The answer arrives as MeasureDelayResult or MeasureDelayCancelled carrying this requestId.
     */
    fun testCurrentServerRealPing(requestId: String)
    fun syncSubscriptions()
    fun initAssets()
}
