package com.belvetec.ang.ui.compose

import androidx.compose.ui.test.junit4.v2.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType
import com.belvetec.ang.ui.AboutActivity
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The in-app notification bar of every screen, fed by AppNotificationManager. */
@RunWith(RobolectricTestRunner::class)
class AppNotificationTest {
    @get:Rule
    val rule = createAndroidComposeRule<AboutActivity>()

    @Test
    fun notificationsShowOneAtATimeUntilTimeoutOrTap() {
        rule.waitForIdle()
        rule.mainClock.autoAdvance = false
        AppNotificationManager.show("First", AppNotificationType.SUCCESS, 5_000)
        AppNotificationManager.show("Second", AppNotificationType.ERROR, 5_000)
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("First").assertExists()
        rule.onNodeWithText("Second").assertDoesNotExist()

        // The first one times out; after the exit animation the second one follows.
        rule.mainClock.advanceTimeBy(6_000)
        rule.onNodeWithText("First").assertDoesNotExist()
        rule.onNodeWithText("Second").assertExists()

        // A tap dismisses it before its time.
        rule.onNodeWithText("Second").performClick()
        rule.mainClock.advanceTimeBy(1_000)
        rule.onNodeWithText("Second").assertDoesNotExist()
    }
}
