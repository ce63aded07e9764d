/*
 * Moves servers in and out of storage. It imports text as share links, as a subscription URL or as
 * a JSON config, and fetches subscriptions over HTTP to replace their servers. It exports servers
 * as share links, either to the clipboard or as a QR bitmap. Every path stores through MmkvManager
 * and reads or writes links through ShareLinks. Subscription updates return
 * SubscriptionUpdateResult counts, which updateAll sums over several subscriptions.
 * updateConfigViaSub blocks on the network, so refreshSubscriptionsOnOpen runs it on the IO
 * dispatcher.
 */
package com.belvetec.ang.handler

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionCache
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.util.LogUtil
import com.belvetec.ang.util.Utils
import com.google.gson.JsonParser
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URI
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Import, export and subscription updates of the stored servers. */
object AngConfigManager {
    private const val TAG = "com.hbtcp.client"
    private const val QR_SIZE = 512

    /**
     * Imports [server] into subscription [subid]: share links (or their Base64), a subscription URL
     * (added and fetched) or a whole JSON config (kept as CUSTOM). Returns configs to subscriptions imported.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): Pair<Int, Int> {
        // Null input becomes an empty string, so the checks below never see null.
        val text = server?.trim().orEmpty()
        // A subscription URL is stored as a new subscription named after its host and fetched at
        // once; the pair reports its imported configs and 1 subscription.
        if (Utils.isValidSubUrl(text)) {
            val item = SubscriptionItem(remarks = URI(text).host, url = text)
            return updateConfigViaSub(SubscriptionCache(MmkvManager.encodeSubscription("", item), item)).configCount to 1
        }
        // Text starting with a brace is taken as a whole JSON config; unparseable or non-object
        // JSON imports nothing (0 to 0).
        if (text.startsWith("{")) {
            val json = runCatching { JsonParser.parseString(text).asJsonObject }.getOrNull() ?: return 0 to 0
            // The JSON's remarks names the server when it is a primitive, otherwise "custom" does.
            val remarks = json.get("remarks")?.takeIf { it.isJsonPrimitive }?.asString ?: "custom"
            // The profile keeps only type, subscription and name; the full JSON is stored as the
            // raw config under the same guid.
            val guid = MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.CUSTOM, subid, remarks))
            MmkvManager.encodeServerRaw(guid, text)
            return 1 to 0
        }
        return importLinks(text, subid, append) to 0
    }

    /** Stores the share links of [text] (plain lines or Base64 of them); without [append] they replace the subscription's servers. */
    private fun importLinks(text: String, subid: String, append: Boolean): Int {
        // Text without "://" is taken as Base64 of the link lines.
        val body = if ("://" in text) text else Utils.decode(text)
        // Lines that ShareLinks.parse rejects are dropped, blank ones included.
        val profiles = body.lines().mapNotNull { ShareLinks.parse(it.trim()) }
        // Old servers go only when something parsed, so an empty or unparseable body leaves the
        // subscription's servers in place.
        if (!append && profiles.isNotEmpty()) MmkvManager.removeServerViaSubid(subid)
        profiles.forEach {
            // Each profile is tied to the subscription here; the empty guid stores it as a new
            // server at the end of the list.
            it.subscriptionId = subid
            MmkvManager.encodeServerConfig("", it)
        }
        return profiles.size
    }

    /** Fetches the subscription, replaces its servers and stores its usage info. */
    fun updateConfigViaSub(subscription: SubscriptionCache): SubscriptionUpdateResult {
        val item = subscription.subscription
        // A disabled or URL-less subscription is not fetched and counts as one skip.
        if (!item.enabled || item.url.isBlank()) return SubscriptionUpdateResult(skipCount = 1)
        // Any exception in the fetch or import is logged and becomes one failure instead of
        // propagating.
        return try {
            val connection = URL(item.url).openConnection() as HttpURLConnection
            try {
                // Connecting and each read may take 15 s at most.
                connection.connectTimeout = 15000
                connection.readTimeout = 15000
                // A status outside 200–299 is thrown, so it takes the same failure path as a
                // network error; e.g. a 404 never reaches the servers.
                if (connection.responseCode !in 200..299) throw IOException("HTTP ${connection.responseCode}")
                val body = connection.inputStream.bufferedReader().use { it.readText() }
                // The subscription's guid is its servers' subscription id; with append false, they
                // are replaced when the body yields any link.
                val count = importLinks(body.trim(), subscription.guid, false)
                // Usage info is replaced on each successful fetch and becomes null when none of
                // the four headers is present.
                item.usageInfo = SubscriptionInfoParser.parse(
                    connection.getHeaderField("subscription-userinfo"),
                    connection.getHeaderField("profile-title"),
                    connection.getHeaderField("support-url"),
                    connection.getHeaderField("profile-web-page-url"),
                )
                // lastUpdated and usage are written back only after the servers were imported.
                item.lastUpdated = System.currentTimeMillis()
                MmkvManager.encodeSubscription(subscription.guid, item)
                SubscriptionUpdateResult(configCount = count, successCount = 1)
            } finally {
                // The connection is closed whether or not reading succeeded.
                connection.disconnect()
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "Failed to update subscription ${item.remarks}", e)
            SubscriptionUpdateResult(failureCount = 1)
        }
    }

    /**
     * Updates the subscriptions one after another and sums the four counts field by field; e.g.
     * one success with 5 configs plus one skip gives (5, 1, 0, 1), and an empty list gives all
     * zeros.
     */
    private fun updateAll(subscriptions: List<SubscriptionCache>) =
        subscriptions.map { updateConfigViaSub(it) }.fold(SubscriptionUpdateResult()) { a, b ->
            SubscriptionUpdateResult(
                a.configCount + b.configCount, a.successCount + b.successCount,
                a.failureCount + b.failureCount, a.skipCount + b.skipCount,
            )
        }

    /**
     * Includes disabled subscriptions, which count as skips, and runs on the caller's thread.
     */
    fun updateConfigViaSubAll(): SubscriptionUpdateResult = updateAll(MmkvManager.decodeSubscriptions())

    /** Updates the enabled subscriptions off the main thread. */
    suspend fun refreshSubscriptionsOnOpen(context: Context): SubscriptionUpdateResult = withContext(Dispatchers.IO) {
        // Disabled subscriptions are filtered out here, so they add no skips.
        updateAll(MmkvManager.decodeSubscriptions().filter { it.subscription.enabled })
    }

    /**
     * Null when the guid has no stored config or its type has no share link (CUSTOM).
     */
    private fun shareLink(guid: String): String? = MmkvManager.decodeServerConfig(guid)?.let { ShareLinks.toUri(it) }

    /** Puts the share links of the non-CUSTOM servers on the clipboard; returns how many. */
    fun shareNonCustomConfigsToClipboard(context: Context, guids: List<String>): Int {
        // Guids without a link drop out, so the count can be below guids.size; the clipboard stays
        // untouched when none remain.
        val links = guids.mapNotNull { shareLink(it) }
        if (links.isNotEmpty()) Utils.setClipboard(context, links.joinToString("\n"))
        return links.size
    }

    /** 0 when the server's share link is on the clipboard, -1 otherwise. */
    fun share2Clipboard(context: Context, guid: String): Int = runCatching {
        // A missing link throws on !!, which runCatching turns into -1, as it does any clipboard
        // error.
        Utils.setClipboard(context, shareLink(guid)!!)
        0
    }.getOrDefault(-1)

    /**
     * The server's share link as a 512×512 QR bitmap; null when there is no link or encoding
     * fails.
     */
    fun share2QRCode(guid: String): Bitmap? = runCatching {
        val matrix = QRCodeWriter().encode(
            shareLink(guid)!!, BarcodeFormat.QR_CODE, QR_SIZE, QR_SIZE, mapOf(EncodeHintType.CHARACTER_SET to "UTF-8")
        )
        // Pixels fill row by row: index i is column i % 512, row i / 512, and set modules are
        // black.
        val pixels = IntArray(QR_SIZE * QR_SIZE) { if (matrix[it % QR_SIZE, it / QR_SIZE]) Color.BLACK else Color.WHITE }
        Bitmap.createBitmap(pixels, QR_SIZE, QR_SIZE, Bitmap.Config.ARGB_8888)
    }.getOrNull()

    /** Orders the subscription's servers by last delay, untested and failed last, in their places of the full list. */
    fun sortByTestResultsForSub(subId: String) {
        // Only this group's slots in the full list change; e.g. delays 300, untested, 120 become
        // 120, 300, untested. Failed and untested servers both sort as Long.MAX_VALUE and keep
        // their relative order because sortedBy is stable.
        val group = MmkvManager.decodeGroupServerList(subId)
        MmkvManager.encodeGroupOrder(group, group.sortedBy { guid ->
            (MmkvManager.decodeServerAffiliationInfo(guid)?.testDelayMillis ?: 0L).takeIf { it > 0 } ?: Long.MAX_VALUE
        })
    }
}
