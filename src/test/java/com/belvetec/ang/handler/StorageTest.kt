/*
 * Checks that servers, subscriptions, the selected server and settings written through MmkvManager
 * and MainRepository are read back by a fresh repository, and that group moves and invalid-server
 * removal rewrite the stored order. seed runs before each test and stores two subscriptions and
 * five VLESS servers that alternate between them, so each group's list and the all-servers list
 * (asked for with an empty subscription id) differ in a known way. Every repository is opened
 * through repo, which closes it even when an assertion inside fails.
 */
package com.belvetec.ang.handler

import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.AngApplication
import com.belvetec.ang.dto.entities.ProfileItem
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.enums.EConfigType
import com.belvetec.ang.ui.main.MainRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Servers, subscriptions and settings kept through MainRepository. */
@RunWith(RobolectricTestRunner::class)
class StorageTest {
    private val app: AngApplication = ApplicationProvider.getApplicationContext()
    private lateinit var a: String
    private lateinit var b: String
    /** Saved in this order: g[0], g[2], g[4] under [a]; g[1], g[3] under [b]. */
    private lateinit var g: List<String>

    @Before
    fun seed() {
        // The returned string is the guid that later lookups and getSubscriptions use for the
        // subscription.
        a = MmkvManager.encodeSubscription("", SubscriptionItem("A"))
        b = MmkvManager.encodeSubscription("", SubscriptionItem("B"))
        // Remarks, host and port carry the index i, so g[3] has remarks n3 and port 443; the
        // asserts use these values to tell the servers apart.
        g = listOf(a, b, a, b, a).mapIndexed { i, sub ->
            MmkvManager.encodeServerConfig("", ProfileItem(EConfigType.VLESS, sub, "n$i", "h$i", "44$i"))
        }
    }

    /**
     * Each call builds a new MainRepository, so a second call can only see what the first one
     * persisted.
     */
    private fun repo(block: (MainRepository) -> Unit) {
        val r = MainRepository(app)
        try { block(r) } finally { r.close() }
    }

    @Test
    fun serversSelectionAndSettingsSurviveANewRepository() {
        repo {
            assertEquals(listOf(g[0], g[2], g[4]), it.getServerGuidList(a))
            assertEquals(listOf(g[1], g[3]), it.getServerGuidList(b))
            // The empty id returns every server in saving order, g[0] to g[4], across both
            // subscriptions.
            assertEquals(g, it.getServerGuidList(""))
            it.setSelectServer(g[3])
            it.setHbtcpGlobalMode(true)
            MmkvManager.encodeSettings("pref_double_column_display", true)
            MmkvManager.encodeSettings("pref_group_all_display", true)
        }
        repo {
            assertEquals(g, it.getServerGuidList(""))
            assertEquals("n3", it.decodeServerConfig(g[3])?.remarks)
            assertEquals(g[3], it.getSelectServer())
            assertTrue(it.getHbtcpGlobalMode())
            assertTrue(it.getDoubleColumnDisplay())
            assertTrue(it.isGroupAllDisplayEnabled())
        }
    }

    @Test
    fun moveReordersTheGroupInTheSlotsOfTheAllList() = repo {
        assertEquals(listOf(g[4], g[0], g[2]), it.moveServerInGroup(a, g[4], g[0]))
        assertEquals(listOf(g[4], g[0], g[2]), it.getServerGuidList(a))
        // The all list keeps group a in its slots 0, 2 and 4 and refills them with a's new order
        // g[4], g[0], g[2], so b's servers stay in slots 1 and 3.
        assertEquals(listOf(g[4], g[1], g[0], g[3], g[2]), it.getServerGuidList(""))
        // "" moves within all servers; moving down takes the target's place
        assertEquals(listOf(g[1], g[0], g[4], g[3], g[2]), it.moveServerInGroup("", g[4], g[0]))
        // a guid outside the group changes nothing
        assertEquals(listOf(g[1], g[3]), it.moveServerInGroup(b, g[1], g[0]))
        // The rejected move in b left the all list as the empty-id move had set it.
        assertEquals(listOf(g[1], g[0], g[4], g[3], g[2]), it.getServerGuidList(""))
    }

    @Test
    fun removeInvalidTakesExactlyTheFailedServers() {
        // Delays -1, -1, 120 and -1 go to g[0] to g[3], and g[4] gets none; in group a (g[0],
        // g[2], g[4]) only g[0] is negative, so only it is removed.
        listOf(-1L, -1L, 120L, -1L).forEachIndexed { i, d -> MmkvManager.encodeServerTestDelayMillis(g[i], d) }
        repo {
            assertEquals(1, it.removeInvalidServersInGroup(a))
            assertEquals(listOf(g[1], g[2], g[3], g[4]), it.getServerGuidList(""))
            // Across all servers, g[1] and g[3] are now the negative ones; g[4], with no stored
            // delay, is kept.
            assertEquals(2, it.removeInvalidServersInGroup(""))
            assertEquals(listOf(g[2], g[4]), it.getServerGuidList(""))
            assertNull(it.decodeServerConfig(g[1]))
            assertEquals(0, it.removeInvalidServersInGroup(""))
        }
    }

    @Test
    fun allEntryLeadsOnlyWhenEnabled() = repo {
        // Without the setting only the stored subscriptions appear, in saving order; with
        // pref_group_all_display on, an entry with an empty guid comes first.
        assertEquals(listOf(a, b), it.getSubscriptions().map { s -> s.guid })
        MmkvManager.encodeSettings("pref_group_all_display", true)
        assertEquals(listOf("", a, b), it.getSubscriptions().map { s -> s.guid })
    }
}
