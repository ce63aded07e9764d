/*
 * Shows a card with a subscription's traffic use and expiry date. SubscriptionInfoCard turns the
 * raw SubscriptionUsageInfo into a SubscriptionInfoUiModel through buildSubscriptionInfoUiModel,
 * which it remembers for each info value. It then draws a header row with the title and action
 * buttons, and a stats column with StatsRow and an optional progress bar. Buttons are drawn
 * through the actionButton slot, which defaults to CardIconButton. Link taps pass the URL to
 * onOpenLink, and the refresh tap calls onRefresh.
 */
package com.belvetec.ang.ui.main

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDirection
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R
import com.belvetec.ang.dto.entities.SubscriptionUsageInfo
import com.belvetec.ang.extension.toTrafficString
import com.belvetec.ang.handler.SubscriptionInfoParser
import com.belvetec.ang.util.Utils

private const val CARD_ALPHA = 0.97f
/**
 * Converts the expiry value, which comes in seconds, into the milliseconds that the model and the
 * date formatter use.
 */
private const val MILLIS_PER_SECOND = 1000L
/**
 * Shown in place of a date when the model has no expireMillis, which covers an expire value of
 * zero or less.
 */
private const val NO_EXPIRY_SYMBOL = "∞"
private const val EXPIRY_DATE_PATTERN = "yyyy-MM-dd"

/**
 * The actionButton slot gets an icon resource, a description, a spin flag and a click handler. The
 * default ignores the spin flag and draws a plain CardIconButton.
 */
@Composable
fun SubscriptionInfoCard(
    info: SubscriptionUsageInfo,
    fallbackTitle: String,
    onOpenLink: (String) -> Unit,
    onRefresh: () -> Unit,
    modifier: Modifier = Modifier,
    actionButton: @Composable (icon: Int, description: String, spinOnClick: Boolean, onClick: () -> Unit) -> Unit = { icon, desc, _, click ->
        CardIconButton(icon, desc, click)
    }
) {
    // The current time is read only when info changes, because info is the only remember key.
    // While the same info stays on screen, the expired flag is not recomputed as time passes.
    val model = remember(info) { buildSubscriptionInfoUiModel(info, System.currentTimeMillis()) }

    Surface(
        modifier = modifier
            .fillMaxWidth()
            .padding(horizontal = 12.dp, vertical = 4.dp),
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceContainerHigh.copy(alpha = CARD_ALPHA),
        border = BorderStroke(0.5.dp, MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.5f))
    ) {
        Column(modifier = Modifier.padding(start = 16.dp, end = 8.dp, top = 2.dp, bottom = 10.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // Takes the remaining width so that the buttons keep their size and a long title
                // is cut off with an ellipsis.
                Text(
                    text = model.title ?: fallbackTitle,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.SemiBold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f)
                )

                // The support button appears only when supportUrl is non-null. Its icon depends on
                // whether SubscriptionInfoParser.isTelegramLink recognises the URL.
                model.supportUrl?.let { url ->
                    val isTelegram = SubscriptionInfoParser.isTelegramLink(url)
                    actionButton(
                        if (isTelegram) R.drawable.ic_telegram_24dp
                        else R.drawable.ic_feedback_24dp,
                        stringResource(R.string.sub_info_open_support),
                        false
                    ) { onOpenLink(url) }
                }
                // The page button appears only when webPageUrl is non-null, and it opens that URL
                // through the same onOpenLink callback.
                model.webPageUrl?.let { url ->
                    actionButton(
                        R.drawable.ic_about_24dp,
                        stringResource(R.string.sub_info_open_page),
                        false
                    ) { onOpenLink(url) }
                }
                // The refresh button is always present and always last. It is the only button that
                // passes true for spinOnClick.
                actionButton(
                    R.drawable.ic_refresh_24dp,
                    stringResource(R.string.title_sub_update),
                    true,
                    onRefresh
                )
            }

            // mergeDescendants makes accessibility services read the traffic and expiry texts as
            // one node.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(end = 8.dp)
                    .semantics(mergeDescendants = true) {}
            ) {
                StatsRow(model)
                // The bar is drawn only for limited plans, because the builder leaves
                // trafficFraction null when there is no positive total.
                model.trafficFraction?.let { fraction ->
                    Spacer(modifier = Modifier.height(4.dp))
                    // Keeps the same lambda instance for a given fraction when it is passed to the
                    // lambda-based progress overload.
                    val progress = remember(fraction) { { fraction } }
                    // clearAndSetSemantics removes the bar from the merged accessibility node, so
                    // only the text describes usage.
                    LinearProgressIndicator(
                        progress = progress,
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(4.dp)
                            .clip(RoundedCornerShape(2.dp))
                            .clearAndSetSemantics {},
                        color = if (model.trafficLow)
                            MaterialTheme.colorScheme.error
                        else
                            MaterialTheme.colorScheme.primary,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                }
            }
        }
    }
}

@Composable
internal fun CardIconButton(iconRes: Int, contentDescription: String, onClick: () -> Unit) {
    IconButton(onClick = onClick, modifier = Modifier.size(32.dp)) {
        Icon(
            painter = painterResource(iconRes),
            contentDescription = contentDescription,
            modifier = Modifier.size(20.dp)
        )
    }
}

@Composable
private fun StatsRow(model: SubscriptionInfoUiModel) {
    // A totalBytes of 0 is how the builder marks an unlimited plan, so the unlimited string is
    // shown instead of "0".
    val totalStr = if (model.totalBytes > 0) model.totalBytes.toTrafficString()
    else stringResource(R.string.sub_info_unlimited)

    // Forced left-to-right direction keeps the byte figures and the date in order in right-to-left
    // locales.
    val ltrStyle = MaterialTheme.typography.bodySmall.copy(textDirection = TextDirection.Ltr)
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Text(
            text = stringResource(
                R.string.sub_info_traffic,
                model.usedBytes.toTrafficString(),
                totalStr
            ),
            style = ltrStyle,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
            color = if (model.trafficLow) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurface,
            modifier = Modifier.weight(1f)
        )

        Spacer(modifier = Modifier.size(8.dp))

        // Formats the expiry instant with the yyyy-MM-dd pattern, or falls back to the infinity
        // symbol when there is no expiry.
        val expireText = model.expireMillis?.let { millis ->
            Utils.formatTimestamp(millis, EXPIRY_DATE_PATTERN)
        } ?: NO_EXPIRY_SYMBOL
        Text(
            text = expireText,
            style = ltrStyle,
            maxLines = 1,
            color = if (model.expired) MaterialTheme.colorScheme.error
            else MaterialTheme.colorScheme.onSurfaceVariant
        )
    }
}

/**
 * A total of zero or less counts as unlimited. In that case totalBytes is stored as 0 and
 * trafficFraction as null. An expire value of 1,700,000,000 seconds becomes 1,700,000,000,000 ms.
 */
internal fun buildSubscriptionInfoUiModel(info: SubscriptionUsageInfo, nowMillis: Long): SubscriptionInfoUiModel {
    val unlimited = info.total <= 0
    // expire is given in seconds; zero or negative means no expiry
    val expireMillis = info.expire.takeIf { it > 0 }?.let { it * MILLIS_PER_SECOND }

    // Worked examples of the fraction: used 250 of total 1000 gives 0.25, and used 1500 of 1000
    // gives 1.5, which is clamped to 1. Dividing as a Double keeps large byte counts precise. A
    // subscription counts as expired when the expiry instant is at or before nowMillis.
    return SubscriptionInfoUiModel(
        title = info.title,
        usedBytes = info.used,
        totalBytes = if (unlimited) 0L else info.total,
        trafficFraction = if (unlimited) null
        else (info.used.toDouble() / info.total).toFloat().coerceIn(0f, 1f),
        expireMillis = expireMillis,
        expired = expireMillis != null && expireMillis <= nowMillis,
        supportUrl = info.supportUrl,
        webPageUrl = info.webPageUrl
    )
}
