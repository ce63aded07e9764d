package com.belvetec.ang.ui.compose

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.zIndex
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import kotlinx.coroutines.delay
import com.belvetec.ang.handler.AppNotificationData
import com.belvetec.ang.handler.AppNotificationManager
import com.belvetec.ang.handler.AppNotificationType

/** Pause after a notification is dismissed by timeout. */
private const val InterNotificationDelayMs = 250L

/**
 * Maximum number of pending notifications. When the queue is full, the
 * oldest pending notification is dropped.
 */
private const val MaxNotificationQueueSize = 8

/** Local provider for the Compose notification bus */
val LocalAppNotification: ProvidableCompositionLocal<AppNotificationManager> =
    staticCompositionLocalOf { AppNotificationManager }

private typealias NotificationPosition = InternalNotificationPosition

/** Where notifications appear on screen. */
private val GlobalNotificationPosition = NotificationPosition.BOTTOM

/**
 * Card margins from the top / bottom edge. The system bar insets are added
 * on top of these so the card clears the status bar or nav bar.
 */
private val NotificationTopOffset = 64.dp
private val NotificationBottomOffset = 80.dp

/**
 * Notification background colors. NORMAL follows the active theme;
 * SUCCESS / ERROR / INFO are the same on either theme.
 */
private val notificationNormalBgLight = Color(0xD9353A3E)
/**
 * All five colors share alpha 0xD9 (217/255, about 85 % opaque), so content behind shows through
 * slightly.
 */
private val notificationNormalBgDark = Color(0xD94A4F54)
private val notificationSuccessBg = Color(0xD9388E3C)
private val notificationErrorBg = Color(0xD9D50000)
private val notificationInfoBg = Color(0xD93F51B5)

/**
 * Collects notifications while the lifecycle owner is resumed, queues them
 * and shows them one at a time.
 */
@Composable
fun AppNotificationBridge() {
    val lifecycleOwner = LocalLifecycleOwner.current
    // Remembered here, so the queue lives as long as this composable stays in composition, not
    // tied to the lifecycle.
    val queue = remember { mutableStateListOf<AppNotificationData>() }
    val currentNotification = remember { mutableStateOf<AppNotificationData?>(null) }
    // True for the short gap after a timed-out card, while the next one waits.
    val pausing = remember { mutableStateOf(false) }

    // Keyed on the owner, so a different owner cancels this collector and starts a new one.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
            // Collection stops whenever the owner drops below RESUMED and restarts on resume; the
            // remembered queue keeps what was already collected across that gap.
            AppNotificationManager.notifications.collect { notification ->
                if (queue.size >= MaxNotificationQueueSize) queue.removeAt(0)
                queue.add(notification)
            }
        }
    }

    // Auto-advance to the next notification whenever the current one clears.
    LaunchedEffect(queue.size, currentNotification.value, pausing.value) {
        // Takes the next item only when nothing is on screen and no gap runs; keying on
        // queue.size makes an arrival while idle trigger this at once.
        if (currentNotification.value == null && !pausing.value && queue.isNotEmpty()) {
            currentNotification.value = queue.removeAt(0)
        }
    }

    // Auto-dismiss after the notification's duration, then wait a short gap.
    LaunchedEffect(currentNotification.value) {
        // Keyed on the current value, so clearing it or showing a new one cancels any pending
        // delay here and starts a fresh timer; a tap dismiss never lets the old timer fire late on
        // the next card.
        val notification = currentNotification.value ?: return@LaunchedEffect
        delay(notification.durationMs)
        pausing.value = true
        currentNotification.value = null
    }
    // Clearing the card above cancels that effect, so the gap runs in its own.
    LaunchedEffect(pausing.value) {
        if (pausing.value) {
            delay(InterNotificationDelayMs)
            pausing.value = false
        }
    }

    // The host stays composed when data is null, so AnimatedVisibility can play the exit animation
    // instead of the card vanishing.
    AppNotificationHost(
        data = currentNotification.value,
        onDismiss = { currentNotification.value = null },
    )
}

/**
 * Card composable for a notification. Multi-color background, multi-line body,
 * tappable to dismiss. Changing [GlobalNotificationPosition] above swaps the
 * slide direction globally.
 */
@Composable
fun AppNotificationHost(
    data: AppNotificationData?,
    onDismiss: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val position = GlobalNotificationPosition
    val alignment =
        when (position) {
            NotificationPosition.CENTER -> Alignment.Center
            NotificationPosition.TOP -> Alignment.TopCenter
            NotificationPosition.BOTTOM -> Alignment.BottomCenter
        }
    // The high zIndex draws this overlay above siblings in the same parent.
    BoxWithConstraints(modifier
        .fillMaxSize()
        .zIndex(999f)) {
        val density = LocalDensity.current
        // Card height is capped at 60 % of the available height.
        val notificationMaxHeight = maxHeight * 0.6f
        // Text area is capped at 50 % of the available height; anything
        // taller scrolls inside this box.
        val notificationTextMaxHeight = maxHeight * 0.5f

        // Convert the pixel insets of the system bars to Dp.
        val statusBarInsetDp =
            with(density) {
                // Insets come back in pixels and are converted with the current density so they
                // can be added to the Dp offsets below.
                WindowInsets.statusBars.getTop(this).toDp()
            }
        val navBarInsetDp =
            with(density) {
                WindowInsets.navigationBars.getBottom(this).toDp()
            }

        val positionModifier =
            when (position) {
                // CENTER only pads sideways and ignores the system bar insets.
                NotificationPosition.CENTER ->
                    Modifier.padding(horizontal = 16.dp, vertical = 0.dp)
                NotificationPosition.TOP ->
                    Modifier.padding(top = NotificationTopOffset + statusBarInsetDp)
                NotificationPosition.BOTTOM ->
                    Modifier.padding(bottom = NotificationBottomOffset + navBarInsetDp)
            }
        Box(modifier = Modifier
            .fillMaxSize()
            .then(positionModifier), contentAlignment = alignment) {
            val enter: EnterTransition =
                when (position) {
                    NotificationPosition.CENTER -> scaleIn(initialScale = 0.85f) + fadeIn(initialAlpha = 0f)
                    // A negative full-height offset starts the card just above its slot; BOTTOM
                    // uses a positive one to start just below.
                    NotificationPosition.TOP -> slideInVertically(initialOffsetY = { full -> -full }) + fadeIn(initialAlpha = 0f)
                    NotificationPosition.BOTTOM -> slideInVertically(initialOffsetY = { full -> full }) + fadeIn(initialAlpha = 0f)
                }
            val exit: ExitTransition =
                when (position) {
                    NotificationPosition.CENTER -> scaleOut(targetScale = 0.85f) + fadeOut(targetAlpha = 0f)
                    NotificationPosition.TOP -> slideOutVertically(targetOffsetY = { full -> -full }) + fadeOut(targetAlpha = 0f)
                    NotificationPosition.BOTTOM -> slideOutVertically(targetOffsetY = { full -> full }) + fadeOut(targetAlpha = 0f)
                }
            // Data is already null while the exit animation runs, so the last card is kept to draw.
            val lastData = remember { mutableStateOf(data) }
            if (data != null) lastData.value = data
            AnimatedVisibility(
                visible = data != null,
                enter = enter,
                exit = exit,
            ) {
                val card = lastData.value ?: return@AnimatedVisibility
                val isDarkTheme = LocalDarkTheme.current
                val bgColor =
                    when (card.type) {
                        // Only NORMAL depends on LocalDarkTheme; the other types keep one color.
                        AppNotificationType.NORMAL -> if (isDarkTheme) notificationNormalBgDark else notificationNormalBgLight
                        AppNotificationType.SUCCESS -> notificationSuccessBg
                        AppNotificationType.ERROR -> notificationErrorBg
                        AppNotificationType.INFO -> notificationInfoBg
                    }
                // Remembered inside the animated content, so the scroll position lasts only while
                // the card stays composed.
                val scrollState = rememberScrollState()
                Surface(
                    modifier =
                        Modifier
                            .fillMaxWidth(0.92f)
                            .widthIn(max = 420.dp)
                            .heightIn(max = notificationMaxHeight)
                            .clickable { onDismiss() },
                    shape = RoundedCornerShape(20.dp),
                    color = bgColor,
                    shadowElevation = 6.dp,
                ) {
                    Row(
                        modifier = Modifier.padding(horizontal = 18.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Box(
                            modifier =
                                Modifier
                                    .weight(1f)
                                    .heightIn(max = notificationTextMaxHeight)
                                    .verticalScroll(scrollState),
                            contentAlignment = Alignment.TopStart,
                        ) {
                            // Text taller than the capped box scrolls; past 50 lines the rest is
                            // clipped.
                            Text(
                                text = card.message.toString(),
                                color = Color.White,
                                style =
                                    MaterialTheme.typography.bodyMedium.copy(
                                        fontSize = 14.sp,
                                        lineHeight = 19.sp,
                                    ),
                                maxLines = 50,
                                overflow = TextOverflow.Clip,
                            )
                        }
                        Spacer(Modifier.width(8.dp))
                        // Calls the same onDismiss as the card tap, so both paths clear the
                        // current notification.
                        CloseButton(onClick = { onDismiss() })
                    }
                }
            }
        }
    }
}

@Composable
private fun CloseButton(onClick: () -> Unit) {
    val iconColor = Color.White.copy(alpha = 0.8f)
    Box(
        modifier =
            Modifier
                .size(24.dp)
                .clip(CircleShape)
                .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The 10 dp glyph sits centred in a 24 dp circular touch target.
        Canvas(modifier = Modifier.size(10.dp)) {
            val w = size.width
            val h = size.height
            // Stroke width is given in dp and converted to pixels so the X keeps its weight on any
            // density.
            val sw = 1.8.dp.toPx()
            // The two diagonals across the 10 dp square form the X; round caps soften the ends.
            drawLine(
                color = iconColor,
                start = Offset(0f, 0f),
                end = Offset(w, h),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
            drawLine(
                color = iconColor,
                start = Offset(w, 0f),
                end = Offset(0f, h),
                strokeWidth = sw,
                cap = StrokeCap.Round,
            )
        }
    }
}
