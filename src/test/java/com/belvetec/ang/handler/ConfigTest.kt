/*
 * Tests MainRepository and the config helpers under Robolectric against the app's own storage.
 * repo builds a repository, runs a suspend block with runBlocking and closes the repository
 * afterwards. The tests import links, JSON and subscription URLs, then check what was stored
 * through guid lists, clipboard sharing and a QR code that ZXing decodes back. A local HttpServer
 * answers subscription fetches with scripted Base64 bodies and a usage header. Other tests cover
 * share-link round trips, usage-header parsing and Telegram link detection.
 */
package com.belvetec.ang.handler

import android.util.Base64
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.SubscriptionUpdateResult
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.main.MainRepository
import com.belvetec.ang.util.Utils
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Import, export, subscriptions and the routing setting, through MainRepository. */
@RunWith(RobolectricTestRunner::class)
class ConfigTest {
    private val app: AngApplication = ApplicationProvider.getApplicationContext()
    private val vless = "vless://u-1@v.example:443?type=ws&security=tls&sni=s.example&path=%2Fp#Node%20A"
    private val trojan = "trojan://pw@1.2.3.4:8443#B"

    /**
     * The finally block closes the repository even when an assertion inside block fails.
     */
    private fun <T> repo(block: suspend (MainRepository) -> T): T {
        val r = MainRepository(app)
        return try { runBlocking { block(r) } } finally { r.close() }
    }

    @Test
    fun importedLinksExportBackToTheSameLinks() = repo {
        // The blank line between the links and the trailing newline are skipped, so two links give
        // 2 to 0.
        assertEquals(2 to 0, it.importBatchConfig("$vless\n\n$trojan\n", "g", true))
        // The JSON body becomes a third profile in group g. It is the one that cannot be shared as
        // a link below.
        assertEquals(1 to 0, it.importBatchConfig("{\"remarks\":\"raw\"}", "g", true))
        val guids = it.getServerGuidList("g")
        assertEquals(3, guids.size)
        // This relies on getServerGuidList returning import order: the first two guids are checked
        // against vless and trojan in that order.
        guids.take(2).zip(listOf(vless, trojan)).forEach { (guid, link) ->
            assertTrue(it.share2Clipboard(guid))
            assertEquals(link, Utils.getClipboard(app))
        }
        assertFalse(it.share2Clipboard(guids[2]))
        // Sharing all three guids copies only the two link profiles, joined by a newline, and
        // returns 2.
        assertEquals(2, it.shareNonCustomConfigsToClipboard(guids))
        assertEquals("$vless\n$trojan", Utils.getClipboard(app))
        val qr = it.share2QRCode(guids[0])!!
        // getPixels fills ARGB ints, which RGBLuminanceSource reads. ZXing then decodes the image
        // back to the original link.
        val px = IntArray(qr.width * qr.height).also { p -> qr.getPixels(p, 0, qr.width, 0, 0, qr.width, qr.height) }
        val bits = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(qr.width, qr.height, px)))
        assertEquals(vless, QRCodeReader().decode(bits).text)
        assertNull(it.share2QRCode("missing"))
    }

    @Test
    fun subscriptionUrlIsAddedFetchedAndRefreshed() {
        // The iterator serves one body per request, in order: the first fetch gets both links, the
        // second only trojan. A third request would make next() throw.
        val bodies = listOf("$vless\n$trojan", trojan).map { Utils.encode(it) }.iterator()
        // Port 0 lets the system choose a free port, which is read back from server.address.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            val body = bodies.next().toByteArray()
            // The expected usage has used = upload + download, so 1 + 2 = 3.
            ex.responseHeaders.add("subscription-userinfo", "upload=1; download=2; total=10; expire=1700000000")
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { out -> out.write(body) }
        }
        server.start()
        val url = "http://127.0.0.1:${server.address.port}/sub"
        try {
            repo {
                // A URL input yields the two servers from the first body, and getSubscriptions
                // then holds exactly one subscription.
                assertEquals(2 to 1, it.importBatchConfig(url, "", true))
                val sub = it.getSubscriptions().single()
                assertEquals(url, sub.subscription.url)
                assertEquals(SubscriptionUsageInfo(used = 3, total = 10, expire = 1700000000), sub.subscription.usageInfo)
                assertEquals(listOf("Node A", "B"), it.getServerGuidList(sub.guid).map { g -> it.decodeServerConfig(g)!!.remarks })
                // The same URL with surrounding spaces matches the existing subscription. No
                // second subscription appears, and its servers are replaced by the second body,
                // leaving only B.
                assertEquals(1 to 1, it.importBatchConfig(" $url ", "", true))
                assertEquals(listOf(sub.guid), it.getSubsList())
                assertEquals(listOf("B"), it.getServerGuidList(sub.guid).map { g -> it.decodeServerConfig(g)!!.remarks })
            }
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0)
        }
    }

    @Test
    fun updateAllSkipsBlankAndDisabledAndCountsUnreachableAsFailed() {
        // Opening and closing a ServerSocket gives a port with nothing listening on it, so
        // fetching from it fails.
        val closedPort = ServerSocket(0).use { it.localPort }
        MmkvManager.encodeSubscription("", SubscriptionItem("blank"))
        MmkvManager.encodeSubscription("", SubscriptionItem("off", "http://127.0.0.1:$closedPort/", enabled = false))
        MmkvManager.encodeSubscription("", SubscriptionItem("down", "http://127.0.0.1:$closedPort/"))
        // As the test name says, the blank and the disabled subscriptions are skipped and the
        // unreachable one counts as failed. The expected result holds 1 and 2 for these.
        assertEquals(SubscriptionUpdateResult(0, 0, 1, 2), repo { it.updateConfigViaSubAll() })
    }

    @Test
    fun globalModeStoresGlobalRulesetsAndTheFlag() = repo {
        // asset reads a bundled asset as text, for comparison with what was stored.
        fun asset(name: String) = app.assets.open(name).bufferedReader().use { s -> s.readText() }
        // initAssets runs first. It leaves the white ruleset stored and writes the global ruleset
        // file into filesDir.
        it.initAssets()
        assertEquals(asset("custom_routing_white"), MmkvManager.decodeRoutingRulesets())
        assertTrue(File(app.filesDir, "custom_routing_global").isFile)
        // Turning global mode on stores the global ruleset in place of the white one and sets the
        // flag.
        it.setHbtcpGlobalMode(true)
        assertEquals(asset("custom_routing_global"), MmkvManager.decodeRoutingRulesets())
        assertTrue(it.getHbtcpGlobalMode())
    }

    @Test
    fun garbageImportsNothing() = repo {
        // Plain text, a link without a port next to a stray line, and broken JSON each import
        // nothing.
        assertEquals(0 to 0, it.importBatchConfig("hello, world!", "", true))
        assertEquals(0 to 0, it.importBatchConfig("vless://no-port\nfoo", "", true))
        assertEquals(0 to 0, it.importBatchConfig("{not json", "", true))
        // Nothing ends up in the "" group either.
        assertTrue(it.getServerGuidList("").isEmpty())
    }

    @Test
    fun eachLinkTypeRoundTrips() {
        listOf(
            ProfileItem(EConfigType.VMESS, "", "v m", "1.2.3.4", "443", "uuid-1", network = "ws", security = "tls", sni = "s", host = "h", path = "/p"),
            ProfileItem(EConfigType.VLESS, "", "l", "2001:db8::1", "443", "uuid-2", network = "tcp", security = "reality", flow = "xtls-rprx-vision"),
            ProfileItem(EConfigType.TROJAN, "", "t#1", "t.example", "443", "p@ss:w/rd?&", sni = "t.example"),
            ProfileItem(EConfigType.SHADOWSOCKS, "", "s", "s.example", "8388", "pa:ss", method = "aes-256-gcm"),
            ProfileItem(EConfigType.HYSTERIA2, "", "h", "h.example", "443", "pw", sni = "h.example"),
        ).forEach { p ->
            val link = ShareLinks.toUri(p)!!
            // The link string doubles as the failure message, so a wrong scheme shows the link
            // itself.
            assertTrue(link, link.startsWith(p.configType.protocolScheme))
            // Equality needs every field to survive toUri and parse. That includes a '#' in the
            // remarks, an IPv6 host and a password full of URL delimiters.
            assertEquals(p, ShareLinks.parse(link))
        }
        // links as other clients write them: unpadded url-safe ss, vmess with a numeric port
        assertEquals(
            ProfileItem(EConfigType.SHADOWSOCKS, "", "x", "1.2.3.4", "8388", "pass", "aes-256-gcm"),
            ShareLinks.parse("ss://YWVzLTI1Ni1nY206cGFzcw@1.2.3.4:8388#x"),
        )
        // A numeric JSON port comes back as the string "80".
        assertEquals("80", ShareLinks.parse("vmess://" + Utils.encode("{\"add\":\"a\",\"port\":80,\"id\":\"i\"}"))?.serverPort)
        // CUSTOM profiles have no link form, and a trojan link without a port does not parse.
        assertNull(ShareLinks.toUri(ProfileItem(EConfigType.CUSTOM)))
        assertNull(ShareLinks.parse("trojan://pw@host#no-port"))
    }

    @Test
    fun base64BodiesOfLinksAreDecoded() {
        // The middle line is not a link and is skipped, so each import counts 2.
        val text = "$vless\nnot a link\n$trojan".toByteArray()
        // One import uses standard Base64 and the other url-safe, unpadded and unwrapped Base64.
        // Each import goes to its own group, named after its flags.
        listOf(Base64.DEFAULT, Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP).forEach { flags ->
            assertEquals(2 to 0, AngConfigManager.importBatchConfig(Base64.encodeToString(text, flags), "b$flags", true))
        }
        // Two servers per encoding add up to four stored entries.
        assertEquals(4, MmkvManager.decodeAllServerList().size)
    }

    @Test
    fun usageHeadersWithMissingFields() {
        // With every input null or empty there is no usage info at all.
        assertNull(SubscriptionInfoParser.parse(null, null, null, ""))
        // upload=x does not parse and is left out, so used counts only download: 5.
        assertEquals(SubscriptionUsageInfo(used = 5, total = 100), SubscriptionInfoParser.parse("download=5; total=100; upload=x", null, null, null))
        // The "base64:" prefix marks an encoded title, and the support URL is kept. The blank last
        // argument adds nothing.
        assertEquals(
            SubscriptionUsageInfo("Title", supportUrl = "https://s.example"),
            SubscriptionInfoParser.parse(null, "base64:" + Utils.encode("Title"), "https://s.example", " "),
        )
    }

    @Test
    fun telegramLinks() {
        // t.me and telegram.me hosts, with or without www, and the tg scheme all count as Telegram
        // links.
        listOf("https://t.me/chan", "tg://resolve?domain=x", "https://telegram.me/x", "http://www.t.me/x")
            .forEach { assertTrue(it, SubscriptionInfoParser.isTelegramLink(it)) }
        // Rejected inputs: t.me appearing only in the path, a host that merely ends in "t.me", and
        // text that is not a URL.
        listOf("https://example.com/t.me", "https://nott.me/x", "not a url")
            .forEach { assertFalse(it, SubscriptionInfoParser.isTelegramLink(it)) }
    }
}
