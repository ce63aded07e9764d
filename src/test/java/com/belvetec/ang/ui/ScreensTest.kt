/*
 * Drives the About, Translators, server editor and TV main screens as Compose UI under Robolectric
 * in a television-sized configuration. open launches an activity through ActivityScenario and
 * waits for Compose to settle, and imported stores one trojan server so the editor tests have a
 * guid to pass in the intent. Clicks that leave a screen are checked as intents recorded by the
 * shadow application, while saves and deletes are checked against MmkvManager storage.
 */
package com.belvetec.ang.ui

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.belvetec.ang.handler.AngConfigManager
import com.belvetec.ang.handler.MmkvManager
import com.belvetec.ang.ui.main.TvMainActivity
import com.belvetec.ang.ui.server.BaseServerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** About, Translators and the server editor. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class ScreensTest {
    @get:Rule
    val rule = createEmptyComposeRule()
    private val app = ApplicationProvider.getApplicationContext<android.app.Application>()

    /** Launches [cls] (on the server [guid] if given) and returns the activity. */
    private fun <A : Activity> open(cls: Class<A>, guid: String? = null): A {
        var a: A? = null
        // The guid extra is put even when null; onActivity hands over the launched activity before
        // waitForIdle lets its composition settle.
        ActivityScenario.launch<A>(Intent(app, cls).putExtra("guid", guid)).onActivity { a = it }
        rule.waitForIdle()
        return a!!
    }

    /** Imports one trojan server and returns its guid. */
    private fun imported(): String {
        // single() fails the test unless storage holds exactly one server after the import, so it
        // must start empty.
        AngConfigManager.importBatchConfig("trojan://pw@example.com:443#Old", "", true)
        return MmkvManager.decodeAllServerList().single()
    }

    /**
     * Matches only editable nodes with the given text, so plain text showing the same value does
     * not match.
     */
    private fun field(text: String) = rule.onNode(hasSetTextAction() and hasText(text))

    @Test
    fun aboutShowsRowsAndOpensLinksAndTranslators() {
        open(AboutActivity::class.java)
        listOf("About", "Translators", "@example_support_bot", "ANG", "v1.0.9").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        val shadow = shadowOf(app)
        rule.onNodeWithText("Source code").performClick()
        // nextStartedActivity pops the recorded intent, so each click's intent is read once and in
        // click order.
        shadow.nextStartedActivity.let {
            assertEquals(Intent.ACTION_VIEW, it.action)
            assertEquals("https://github.com/example-vendor/example-app", it.dataString)
        }
        rule.onNodeWithText("Customer service").performClick()
        assertEquals("https://t.me/example_support_bot", shadow.nextStartedActivity.dataString)
        rule.onNodeWithText("Translators").performClick()
        // Translators opens TranslatorsActivity by component rather than through a view intent.
        assertEquals(TranslatorsActivity::class.java.name, shadow.nextStartedActivity.component?.className)
    }

    @Test
    fun translatorsListsNamesAndBackFinishes() {
        val activity = open(TranslatorsActivity::class.java)
        listOf("Anna (de)", "Luis (es)", "Mei (zh)").forEach { rule.onNodeWithText(it).assertIsDisplayed() }
        rule.onNodeWithContentDescription("Back").performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun editorShowsFieldsAndSaveStoresRemarksShownInTvList() {
        val guid = imported()
        val editor = open(BaseServerActivity::class.java, guid)
        listOf("Old", "example.com", "443").forEach { field(it).assertIsDisplayed() }
        // performTextReplacement replaces the field's whole text, so the remarks become exactly
        // Renamed.
        field("Old").performTextReplacement("Renamed")
        rule.onNodeWithContentDescription("Save").performClick()
        assertTrue(editor.isFinishing)
        assertEquals("Renamed", MmkvManager.decodeServerConfig(guid)?.remarks)
        open(TvMainActivity::class.java)
        // The list loads on Dispatchers.IO; the finished editor is still composed under Robolectric,
        // so the TV row is the non-editable node.
        rule.waitUntil(5000) { rule.onAllNodes(hasText("Renamed") and !hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test
    fun editorDeleteRemovesServer() {
        val guid = imported()
        val editor = open(BaseServerActivity::class.java, guid)
        // Delete finishes the editor and removes the server both from its stored config and from
        // the list of all servers.
        rule.onNodeWithContentDescription("Delete").performClick()
        assertTrue(editor.isFinishing)
        assertNull(MmkvManager.decodeServerConfig(guid))
        assertTrue(MmkvManager.decodeAllServerList().isEmpty())
    }
}
