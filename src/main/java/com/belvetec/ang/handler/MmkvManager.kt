package com.belvetec.ang.handler

import com.belvetec.ang.dto.entities.HbtcpNodeTestReports
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.ServerAffiliationInfo
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.util.Utils
import com.google.gson.Gson
import com.tencent.mmkv.MMKV

/**
 * The app's key-value storage: settings, servers (by guid, with one ordered guid list), their raw
 * configs and test results, subscriptions (by guid, with an ordered id list), test reports and
 * routing rulesets. Objects are kept as JSON.
 */
object MmkvManager {
    private const val KEY_SELECTED_SERVER = "selected_server"
    private const val KEY_SERVER_LIST = "server_list"
    private const val KEY_SUBS_LIST = "subscription_list"
    private const val KEY_HBTCP_TEST_REPORTS = "hbtcp_test_reports"
    private const val KEY_ROUTING_RULESETS = "routing_rulesets"

    private val gson = Gson()

    // Looked up on each use, so they always belong to the context MMKV was last initialised with.
    private val mainStorage get() = storage("main")
    private val settingsStorage get() = storage("settings")
    private val serverStorage get() = storage("server_configs")
    private val serverRawStorage get() = storage("server_raws")
    private val serverAffStorage get() = storage("server_affiliation")
    private val subStorage get() = storage("subscriptions")

    private fun storage(id: String) = MMKV.mmkvWithID(id, MMKV.MULTI_PROCESS_MODE)

    private fun <T> MMKV.decodeJson(key: String, type: Class<T>): T? =
        decodeString(key, null)?.let { gson.fromJson(it, type) }

    private fun decodeList(key: String): List<String> =
        mainStorage.decodeJson(key, Array<String>::class.java)?.toList().orEmpty()

    private fun encodeList(key: String, list: List<String>) {
        mainStorage.encode(key, gson.toJson(list))
    }

    fun decodeSettingsString(key: String, defaultValue: String? = null): String? =
        settingsStorage.decodeString(key, defaultValue)

    fun decodeSettingsBool(key: String, defaultValue: Boolean = false): Boolean =
        settingsStorage.decodeBool(key, defaultValue)

    fun encodeSettings(key: String, value: String?) {
        settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Boolean) {
        settingsStorage.encode(key, value)
    }

    fun getSelectServer(): String? = mainStorage.decodeString(KEY_SELECTED_SERVER, null)

    fun setSelectServer(guid: String) {
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
    }

    /** Stores [config]; an empty [guid] makes a new one. A guid not yet listed goes to the end of the list. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        val key = guid.ifEmpty { Utils.getUuid() }
        serverStorage.encode(key, gson.toJson(config))
        val all = decodeAllServerList()
        if (key !in all) encodeServerList(all + key)
        return key
    }

    fun decodeServerConfig(guid: String): ProfileItem? = serverStorage.decodeJson(guid, ProfileItem::class.java)

    fun encodeServerRaw(guid: String, raw: String) {
        serverRawStorage.encode(guid, raw)
    }

    fun decodeServerRaw(guid: String): String? = serverRawStorage.decodeString(guid, null)

    fun decodeAllServerList(): List<String> = decodeList(KEY_SERVER_LIST)

    fun decodeServerList(subscriptionId: String): List<String> =
        decodeAllServerList().filter { decodeServerConfig(it)?.subscriptionId == subscriptionId }

    /** The servers of the group [groupId]: a subscription's, or every server for "". */
    fun decodeGroupServerList(groupId: String): List<String> =
        if (groupId.isEmpty()) decodeAllServerList() else decodeServerList(groupId)

    fun encodeServerList(guids: List<String>) = encodeList(KEY_SERVER_LIST, guids)

    /**
     * Moves [fromGuid] to the place of [toGuid] within the group ("" = all servers); the group's
     * new order takes the same positions in the list of all servers. Returns the group's new order.
     */
    fun moveServerInGroup(groupId: String, fromGuid: String, toGuid: String): List<String> {
        val group = decodeGroupServerList(groupId)
        val from = group.indexOf(fromGuid)
        val to = group.indexOf(toGuid)
        if (from < 0 || to < 0) return group
        val order = group.toMutableList().apply { add(to, removeAt(from)) }
        encodeGroupOrder(group, order)
        return order
    }

    /** Writes [order], a new order of the servers of [group], into the places they hold in the list of all servers. */
    fun encodeGroupOrder(group: List<String>, order: List<String>) {
        val members = group.toSet()
        val next = order.iterator()
        encodeServerList(decodeAllServerList().map { if (it in members) next.next() else it })
    }

    /** Removes the servers' configs, raw configs, test results and list entries; returns their count. */
    private fun removeServers(guids: List<String>): Int {
        if (getSelectServer() in guids) mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        encodeServerList(decodeAllServerList() - guids.toSet())
        guids.forEach {
            serverStorage.removeValueForKey(it)
            serverRawStorage.removeValueForKey(it)
            serverAffStorage.removeValueForKey(it)
        }
        return guids.size
    }

    fun removeServer(guid: String) {
        removeServers(listOf(guid))
    }

    fun removeAllServer(): Int = removeServers(decodeAllServerList())

    fun removeServerViaSubid(subscriptionId: String): Int = removeServers(decodeServerList(subscriptionId))

    /** Removes the server ("" = every server) whose last test failed; returns how many went. */
    fun removeInvalidServer(guid: String): Int =
        removeServers((if (guid.isEmpty()) decodeAllServerList() else listOf(guid))
            .filter { (decodeServerAffiliationInfo(it)?.testDelayMillis ?: 0) < 0 })

    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? =
        serverAffStorage.decodeJson(guid, ServerAffiliationInfo::class.java)

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        serverAffStorage.encode(guid, gson.toJson(ServerAffiliationInfo(testResult)))
    }

    fun clearAllTestDelayResults(guids: List<String>?) {
        guids?.forEach { encodeServerTestDelayMillis(it, 0) }
    }

    fun decodeSubsList(): List<String> = decodeList(KEY_SUBS_LIST)

    fun decodeSubscriptions(): List<SubscriptionCache> =
        decodeSubsList().mapNotNull { id -> decodeSubscription(id)?.let { SubscriptionCache(id, it) } }

    fun decodeSubscription(subscriptionId: String): SubscriptionItem? =
        subStorage.decodeJson(subscriptionId, SubscriptionItem::class.java)

    /** Stores [subItem]; an empty [guid] makes a new one, listed last. Returns the guid. */
    fun encodeSubscription(guid: String, subItem: SubscriptionItem): String {
        val key = guid.ifEmpty { Utils.getUuid() }
        subStorage.encode(key, gson.toJson(subItem))
        val ids = decodeSubsList()
        if (key !in ids) encodeList(KEY_SUBS_LIST, ids + key)
        return key
    }

    fun decodeHbtcpTestReports(): HbtcpNodeTestReports? =
        mainStorage.decodeJson(KEY_HBTCP_TEST_REPORTS, HbtcpNodeTestReports::class.java)

    fun encodeHbtcpTestReports(reports: HbtcpNodeTestReports) {
        mainStorage.encode(KEY_HBTCP_TEST_REPORTS, gson.toJson(reports))
    }

    fun decodeRoutingRulesets(): String? = mainStorage.decodeString(KEY_ROUTING_RULESETS, null)

    fun encodeRoutingRulesets(json: String?) {
        mainStorage.encode(KEY_ROUTING_RULESETS, json)
    }
}
