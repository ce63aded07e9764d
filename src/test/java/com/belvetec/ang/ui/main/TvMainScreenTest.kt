/*
 * Robolectric tests of the TV main screen as a remote control drives it, plus a check of the pure
 * focus and reorder rules. Each UI test calls start first: it seeds subscriptions into storage,
 * launches TvMainActivity outside touch mode and waits for the first row and the Start service
 * button, so every key string is counted from that button. The press, focusOn and await helpers
 * then alternate: send keys to the focused node, then wait until focus or text matches. The rule,
 * the screen scenario and the stored settings are shared by these helpers within a test.
 */
package com.belvetec.ang.ui.main

import android.content.Context
import android.content.Intent
import android.view.KeyEvent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isFocused
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.pressKey
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import com.belvetec.ang.dto.entities.SubscriptionItem
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.compose.DpadHorizontalDirection.Next
import com.belvetec.ang.ui.compose.DpadHorizontalDirection.Previous
import com.belvetec.ang.ui.compose.DpadReorderDirection.Down
import com.belvetec.ang.ui.compose.DpadReorderDirection.Left
import com.belvetec.ang.ui.compose.DpadReorderDirection.Right
import com.belvetec.ang.ui.compose.DpadReorderDirection.Up
import com.belvetec.ang.ui.compose.adjacentDpadFocusTarget
import com.belvetec.ang.ui.compose.singleColumnDpadReorderTarget
import com.belvetec.ang.ui.compose.twoColumnDpadReorderTarget
import com.belvetec.ang.util.Utils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The TV main screen driven by remote-control keys. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class TvMainScreenTest {
    /**
     * An empty rule launches no activity; it finds the content of the activity that start launches
     * through ActivityScenario.
     */
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Set only by start, so screen.onActivity works only after start has run.
     */
    private lateinit var screen: ActivityScenario<TvMainActivity>

    /** Seeds [groups] subscriptions of three servers (Node<g><i>), starts the screen, then [press]es [keys]. */
    private fun start(keys: String = "", groups: Int = 1, double: Boolean = false) {
        // Group g gets three servers at 10.0.g.0 to 10.0.g.2 named Node g0 to g2; for example,
        // groups = 2 seeds Node00 to Node02 and Node10 to Node12.
        repeat(groups) { g ->
            val id = MmkvManager.encodeSubscription("", SubscriptionItem("Group$g"))
            AngConfigManager.importBatchConfig((0..2).joinToString("\n") { "trojan://p@10.0.$g.$it:443#Node$g$it" }, id, true)
        }
        // Written before the launch below, so the column choice is stored by the time the activity
        // starts.
        MmkvManager.encodeSettings("pref_double_column_display", double)
        // A remote, not a touch screen: clickables take focus only outside touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        screen = ActivityScenario.launch(TvMainActivity::class.java)
        // Node00 is the first row of group 0; waiting for it keeps keys from reaching a list that
        // is still empty.
        await(hasText("Node00"))
        // Every key string starts here: "RRE" steps right past Search to Add config, then presses
        // Enter.
        focusOn(hasContentDescription("Start service"))
        press(keys)
    }

    /**
     * Presses, in order, the D-pad keys U, D, L, R and Enter (E) on the focused node of the top window.
     * The frames after each key run one at a time, so that a new window lays out between them as on a device.
     */
    private fun press(keys: String) = keys.forEach { c ->
        val key = mapOf('U' to Key.DirectionUp, 'D' to Key.DirectionDown, 'L' to Key.DirectionLeft, 'R' to Key.DirectionRight)
        // With the clock held, only the five explicit frames run, so a dialog opened by Enter lays
        // out before the next key looks for the focused node.
        rule.mainClock.autoAdvance = false
        // The last focused node belongs to the topmost window; any character other than U, D, L or
        // R presses Enter.
        rule.onAllNodes(isFocused()).onLast().performKeyInput { pressKey(key[c] ?: Key.Enter) }
        repeat(5) { rule.mainClock.advanceTimeByFrame() }
        rule.mainClock.autoAdvance = true
        // The clock runs freely again and the rest of the work settles before the next key.
        rule.waitForIdle()
    }

    /**
     * Counts matches without asserting, so it can be used as a condition and gives false when
     * nothing matches.
     */
    private fun has(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty()
    /**
     * With shown = false this waits for the node to disappear; waitUntil throws after 5000 ms.
     */
    private fun await(m: SemanticsMatcher, shown: Boolean = true) = rule.waitUntil(5000) { has(m) == shown }

    /** Waits until the focused node of the top window (dialog, popup or screen) matches [m]. */
    private fun focusOn(m: SemanticsMatcher) = rule.waitUntil(5000) {
        // When nothing has focus, lastOrNull gives null, the check yields false and the wait goes
        // on.
        rule.onAllNodes(isFocused()).fetchSemanticsNodes().lastOrNull()?.let(m::matches) == true
    }

    @Test
    fun toolbarAndStatusBarFollowTheServiceState() {
        start()
        // bar() keeps the descriptions in the order of this list, not in the order they appear on
        // screen.
        val all = listOf("Start service", "Stop service", "Testing connection…", "Search", "Add config", "Restart service", "More")
        fun bar() = all.filter { has(hasContentDescription(it)) }
        assertEquals(listOf("Start service", "Search", "Add config", "More"), bar())
        assertTrue(has(hasText("Not connected")))
        // setPackage limits the broadcast to this app; the next line waits for the Connected
        // status before the toolbar is checked again.
        app.sendBroadcast(Intent("com.hbtcp.client.action.activity").setPackage(app.packageName).putExtra("key", 11))
        await(hasText("Connected"))
        assertEquals(listOf("Stop service", "Testing connection…", "Search", "Add config", "Restart service", "More"), bar())
    }

    @Test
    fun leftRightWalkTheToolbarAndDownEntersTheList() {
        start("R")
        focusOn(hasContentDescription("Search"))
        press("RRR")
        focusOn(hasContentDescription("More"))
        press("L")
        focusOn(hasContentDescription("Add config"))
        press("D")
        focusOn(hasText("Node00"))
    }

    @Test
    fun menuItemsSendTheirActions() {
        // A copy of Node00, which Delete duplicate configs removes again.
        Utils.setClipboard(app, "trojan://p@10.0.0.0:443#Clip")
        // "RRE" opens the Add config menu, whose entry imports the clipboard link.
        start("RRE")
        focusOn(hasText("Import from clipboard"))
        press("E")
        await(hasText("Clip"))
        focusOn(hasContentDescription("Add config"))
        // From Add config, Right reaches More and Enter opens its menu.
        press("RE")
        focusOn(hasText("Locate selected"))
        press("DDD")
        focusOn(hasText("Delete duplicate configs"))
        press("E")
        await(hasText("Delete duplicate configs?"))
        focusOn(hasText("Cancel"))
        // Right moves from Cancel to the confirming button; Clip disappears while Node00 stays, so
        // only the copy was removed.
        press("RE")
        await(hasText("Clip"), shown = false)
        assertTrue(has(hasText("Node00")))
    }

    @Test
    fun searchFiltersRowsAndBackClearsIt() {
        start("RE")
        focusOn(hasSetTextAction())
        // The search field holds focus, so the text goes straight into it.
        rule.onAllNodes(isFocused()).onLast().performTextInput("Node01")
        await(hasText("Node00"), shown = false)
        assertTrue(has(hasText("Node01")))
        // Back goes through the activity as a down and up pair, not through press, which sends
        // only D-pad and Enter keys to Compose nodes.
        screen.onActivity {
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
            it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        }
        await(hasText("Node00"))
        // Back both cleared the filter and closed the field, bringing the Search button back.
        assertFalse(has(hasSetTextAction()))
        assertTrue(has(hasContentDescription("Search")))
    }

    @Test
    fun searchInTwoColumnsFiltersRows() {
        // A search turns reordering off, so the grid draws its rows without a reorder state.
        start("RE", double = true)
        focusOn(hasSetTextAction())
        rule.onAllNodes(isFocused()).onLast().performTextInput("Node01")
        await(hasText("Node00"), shown = false)
        assertTrue(has(hasText("Node01")))
    }

    @Test
    fun tabsSwitchGroups() {
        // With two groups, Down from Start focuses the Group0 tab; Right then selects Group1 and
        // its servers replace Node00 to Node02.
        start("D", groups = 2)
        focusOn(hasText("Group0"))
        press("R")
        await(hasText("Node10"))
        assertFalse(has(hasText("Node00")))
    }

    @Test
    fun shareOpensChoiceThenQrDialog() {
        start("DRE")
        focusOn(hasText("QR code"))
        assertTrue(has(hasText("Copy to clipboard")))
        press("E")
        await(hasContentDescription("QR code"))
        focusOn(hasText("Close"))
        press("E")
        await(hasContentDescription("QR code"), shown = false)
    }

    @Test
    fun deleteAsksWithTheNameAndFocusesTheNeighbour() {
        start("DDRRRE")
        // The dialog text carries the row's name after a blank line.
        await(hasText("Delete this config?\n\nNode01"))
        focusOn(hasText("Cancel"))
        // Right from Cancel reaches the confirming button, as in the duplicate test.
        press("RE")
        await(hasText("Node01"), shown = false)
        // Focus moves to the row after the deleted one.
        focusOn(hasText("Node02"))
    }

    @Test
    fun longEnterThenDownMovesTheRowAndSavesTheOrder() {
        start("D")
        // Only one group was seeded, so single() takes it.
        val sub = MmkvManager.decodeSubsList().single()
        // The stored keys in order: a for Node00, b for Node01, c for Node02.
        val (a, b, c) = MmkvManager.decodeServerList(sub)
        // Enter is held for 600 ms of event time, a long press on the focused Node00 row.
        rule.onAllNodes(isFocused()).onLast().performKeyInput { keyDown(Key.Enter); advanceEventTime(600); keyUp(Key.Enter) }
        press("D")
        // Storage, not only the screen, must show Node00 moved below Node01.
        rule.waitUntil(5000) { MmkvManager.decodeServerList(sub) == listOf(b, a, c) }
        // Enter ends the move and focus stays on the moved row.
        press("E")
        focusOn(hasText("Node00"))
    }

    @Test
    fun doubleColumnMoreOpensActionsAndRightMovesToNextColumn() {
        // Down lands on Node01 in the second column; Left goes to the More button of Node00.
        start("DL", double = true)
        focusOn(hasContentDescription("More"))
        press("E")
        focusOn(hasText("Share"))
        assertTrue(has(hasText("Edit")) && has(hasText("Delete")))
        // Right closes the action popup and returns focus to the More button it came from.
        press("R")
        await(hasText("Edit"), shown = false)
        focusOn(hasContentDescription("More"))
        // A second Right leaves the More button for Node01 in the next column.
        press("R")
        focusOn(hasText("Node01"))
    }

    @Test
    fun drawerReturnsFocusWhereItCameFrom() {
        start("DDL")
        focusOn(hasText("About"))
        press("R")
        // Right closes the drawer and focus goes back to the row that was focused before it
        // opened.
        await(hasText("About"), shown = false)
        focusOn(hasText("Node01"))
    }

    @Test
    fun pureRules() {
        // Without a connection the Stop, Testing and Restart actions are left out; connected,
        // every entry is shown.
        assertEquals(listOf(TvToolbarAction.Start, TvToolbarAction.Search, TvToolbarAction.Add, TvToolbarAction.More), TvToolbarAction.visible(false))
        assertEquals(TvToolbarAction.entries, TvToolbarAction.visible(true))
        val dirs = listOf(Left, Right, Up, Down)
        // Two columns: Left/Right stay in the grid row, mirrored in RTL; Up/Down skip a grid row.
        assertEquals(listOf(0, 1, -2, 2), dirs.map { twoColumnDpadReorderTarget(0, it, false) })
        // From index 1 (right column), Right keeps 1, Left goes to 0, Up gives -1, Down gives 3.
        assertEquals(listOf(0, 1, -1, 3), dirs.map { twoColumnDpadReorderTarget(1, it, false) })
        // In RTL, the results for Left and Right swap.
        assertEquals(listOf(1, 0, -2, 2), dirs.map { twoColumnDpadReorderTarget(0, it, true) })
        assertEquals(listOf(1, 0, -1, 3), dirs.map { twoColumnDpadReorderTarget(1, it, true) })
        // One column: past either end (the move is then dropped), Left/Right keep the place.
        assertEquals(listOf(0, 0, -1, 1), dirs.map { singleColumnDpadReorderTarget(0, it) })
        // From the last of three rows, Down gives 3, one past the end.
        assertEquals(3, singleColumnDpadReorderTarget(2, Down))
        val (a, b) = List(2) { FocusRequester() }
        // There is no wraparound: either end yields null, and so does a requester missing from the
        // list.
        assertNull(adjacentDpadFocusTarget(a, listOf(a, b), Previous))
        assertNull(adjacentDpadFocusTarget(b, listOf(a, b), Next))
        assertEquals(b, adjacentDpadFocusTarget(a, listOf(a, b), Next))
        assertEquals(a, adjacentDpadFocusTarget(b, listOf(a, b), Previous))
        assertNull(adjacentDpadFocusTarget(FocusRequester(), listOf(a, b), Next))
    }
}
