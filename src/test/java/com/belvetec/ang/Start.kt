/*
 * Runs a single Robolectric test that starts an activity and reports what it renders. The nested
 * runner decides the graphics mode before Robolectric starts, and start() reads that same system
 * property later to know whether a capture can run. The activity class comes from a system
 * property and defaults to TvMainActivity. Texts come from the semantics tree, visited depth
 * first.
 */
package com.belvetec.ang

import android.graphics.Bitmap
import androidx.activity.ComponentActivity
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onRoot
import com.belvetec.ang.ui.main.TvMainActivity
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The start: Robolectric plays the host. Launches TvMainActivity (or the activity named by
 * -Dstart.activity) on a TV-sized screen, prints every text it shows and, where native graphics
 * run (x86_64), writes a PNG screenshot to -Dstart.screenshot.
 */
@RunWith(Start.Runner::class)
@Config(qualifiers = "w960dp-h540dp-television")
class Start {
    class Runner(testClass: Class<*>) : RobolectricTestRunner(testClass.also {
        /**
         * The property is set inside the super-constructor argument, so it exists before
         * RobolectricTestRunner is built. JVMs report x86_64 hosts as either "amd64" or "x86_64".
         */
        if (screenshot != null && System.getProperty("os.arch") in setOf("amd64", "x86_64")) {
            System.setProperty("robolectric.graphicsMode", "NATIVE")
        }
    })

    @Suppress("UNCHECKED_CAST")
    @get:Rule
    val rule = createAndroidComposeRule(
        Class.forName(System.getProperty("start.activity") ?: TvMainActivity::class.java.name) as Class<ComponentActivity>
    )

    @Test
    fun start() {
        rule.waitForIdle()
        println("== ${rule.activity.javaClass.simpleName} shows:")
        // onAllNodes(isRoot()) returns the root of every window, so texts in popups and dialogs
        // are printed too. The unmerged tree keeps children visible that merging would fold into
        // their parent.
        rule.onAllNodes(isRoot(), useUnmergedTree = true).fetchSemanticsNodes().forEach(::printTexts)
        val path = screenshot ?: return
        // This checks the property the runner set, so a host that is not x86_64 gets a message
        // instead of a capture attempt.
        if (System.getProperty("robolectric.graphicsMode") != "NATIVE") {
            println("== no screenshot: native graphics run on x86_64 only")
            return
        }
        File(path).outputStream().use {
            rule.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("== screenshot written to $path")
    }

    private fun printTexts(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { println(it.text) }
        // Editable text is printed too, so field contents appear next to their labels.
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { println(it.text) }
        node.children.forEach(::printTexts)
    }

    companion object {
        /**
         * This is a getter, so the property is read again on every access.
         */
        private val screenshot: String? get() = System.getProperty("start.screenshot")
    }
}
