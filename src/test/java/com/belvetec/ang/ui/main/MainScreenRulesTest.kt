/*
 * Tests the main screen's top-level rules as plain JUnit without Robolectric: which connection
 * action to offer, what is wrong with import text, the subscription usage model, focus after a
 * profile is removed, the row action to return to, pixel-aligned scrolling and the focus-target
 * savers. Each test feeds fixed inputs and compares exact outputs, so a changed rule shows up as
 * one failing assert.
 */
package com.belvetec.ang.ui.main

import androidx.compose.runtime.saveable.Saver
import androidx.compose.runtime.saveable.SaverScope
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The main screen's own rules, which need nothing else. */
class MainScreenRulesTest {
    @Test
    fun connectionActionLetsRunningWinEvenWithoutNodes() {
        // Running gives STOP even without nodes; when stopped, no nodes gives IMPORT whatever the
        // selection, nodes with the selection outside the group give SELECT_NODE, and nodes with
        // it inside give START.
        assertEquals(HbtcpConnectionAction.STOP, hbtcpConnectionAction(running = true, hasNodes = false, selectionInGroup = false))
        assertEquals(HbtcpConnectionAction.IMPORT, hbtcpConnectionAction(running = false, hasNodes = false, selectionInGroup = true))
        assertEquals(HbtcpConnectionAction.SELECT_NODE, hbtcpConnectionAction(running = false, hasNodes = true, selectionInGroup = false))
        assertEquals(HbtcpConnectionAction.START, hbtcpConnectionAction(running = false, hasNodes = true, selectionInGroup = true))
    }

    @Test
    fun importProblemSeesBlankTextAndUrlsWithoutHost() {
        // Whitespace-only text counts as EMPTY; an uppercase scheme with an empty host, or a space
        // inside the host, is INVALID_URL, while a link with surrounding spaces and text that is
        // not a link at all both pass.
        assertEquals(HbtcpImportProblem.EMPTY, hbtcpImportProblem("  \n"))
        assertEquals(HbtcpImportProblem.INVALID_URL, hbtcpImportProblem("HTTPS:///sub"))
        assertEquals(HbtcpImportProblem.INVALID_URL, hbtcpImportProblem("http://exa mple.com"))
        assertNull(hbtcpImportProblem(" https://example.com/sub "))
        assertNull(hbtcpImportProblem("plain text that is not a link"))
    }

    @Test
    fun subscriptionInfoModelHandlesUnlimitedCapAndExpiry() {
        // A total of 0 means no cap: total bytes stay 0 and there is no traffic fraction; an
        // expire of 0 gives no expiry time and never counts as expired.
        val unlimited = buildSubscriptionInfoUiModel(SubscriptionUsageInfo(used = 5, total = 0), 0)
        assertEquals(0L, unlimited.totalBytes)
        assertNull(unlimited.trafficFraction)
        assertNull(unlimited.expireMillis)
        assertFalse(unlimited.expired)

        // The fraction is used over total, 3 / 10 = 0.3; 20 over 10 is held at 1 and is flagged as
        // low traffic.
        assertEquals(0.3f, buildSubscriptionInfoUiModel(SubscriptionUsageInfo(used = 3, total = 10), 0).trafficFraction!!, 1e-6f)
        val over = buildSubscriptionInfoUiModel(SubscriptionUsageInfo(used = 20, total = 10), 0)
        assertEquals(1f, over.trafficFraction)
        assertTrue(over.trafficLow)

        // expire is given in seconds and turned into milliseconds, 100 to 100_000; a now of 99_999
        // is not expired, and exactly 100_000 is.
        val info = SubscriptionUsageInfo(total = 10, expire = 100)
        assertEquals(100_000L, buildSubscriptionInfoUiModel(info, 0).expireMillis)
        assertFalse(buildSubscriptionInfoUiModel(info, 99_999).expired)
        assertTrue(buildSubscriptionInfoUiModel(info, 100_000).expired)
    }

    @Test
    fun focusAfterRemovalPrefersNextThenPrevious() {
        val keys = listOf("a", "b", "c")
        // Removing b moves focus to the next key c; removing the last key c falls back to the
        // previous one, b; a lone key or an unknown key gives null.
        assertEquals("c", focusAfterProfileRemoval(keys, "b"))
        assertEquals("b", focusAfterProfileRemoval(keys, "c"))
        assertNull(focusAfterProfileRemoval(listOf("a"), "a"))
        assertNull(focusAfterProfileRemoval(keys, "x"))
    }

    @Test
    fun returnActionFollowsTheLayout() {
        // More returns to Edit when the flag is false, Delete returns to itself, and Share returns
        // to More when the flag is true.
        assertEquals(ProfileRowAction.Edit, profileReturnAction(ProfileRowAction.More, false))
        assertEquals(ProfileRowAction.Delete, profileReturnAction(ProfileRowAction.Delete, false))
        assertEquals(ProfileRowAction.More, profileReturnAction(ProfileRowAction.Share, true))
    }

    @Test
    fun scrollDistanceRoundsTiesUpward() {
        // Rounds to the nearest whole pixel with ties toward positive infinity: 2.5 gives 3 and
        // -2.5 gives -2, while -2.6 gives -3.
        assertEquals(3f, pixelAlignedScrollDistance(2.5f))
        assertEquals(-2f, pixelAlignedScrollDistance(-2.5f))
        assertEquals(-3f, pixelAlignedScrollDistance(-2.6f))
    }

    @Test
    fun focusSaversRoundTripAndDropUnknownTags() {
        val origins = listOf(
            TvMainFocusTarget.Toolbar,
            TvMainFocusTarget.GroupTab("sub"),
            TvMainFocusTarget.Profile("guid", ProfileRowAction.Delete),
            TvMainFocusTarget.Profile("guid"),
        )
        // Each DrawerOrigin kind survives a save and restore, a Profile with and without an action
        // included; the unknown saved form listOf("drawer") restores to null.
        origins.forEach { assertEquals(it, roundTrip(TvMainFocusTarget.DrawerOrigin.saver, it)) }
        assertNull(TvMainFocusTarget.DrawerOrigin.saver.restore(listOf("drawer")))
        val profile = TvMainFocusTarget.Profile("guid", ProfileRowAction.Share)
        assertEquals(profile, roundTrip(TvMainFocusTarget.Profile.saver, profile))
    }

    /**
     * SaverScope { true } treats every value as saveable; !! fails the test if save returns null.
     */
    private fun <T> roundTrip(saver: Saver<T, Any>, value: T): T? =
        saver.restore(with(saver) { SaverScope { true }.save(value) }!!)
}
