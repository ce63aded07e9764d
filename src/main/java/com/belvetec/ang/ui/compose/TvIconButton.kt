/*
 * Builds D-pad-friendly controls for TV screens. TvIconButton is a 48dp round, clickable icon
 * whose focus outline comes from dpadFocusOutline. TvTopBarSearchField pairs a single-line
 * TextField with a clear button that exists only while the query is non-empty. It reads the arrow
 * keys in preview so that Left/Right step through firstInSearchTargets and Down leaves through
 * onMoveDown, instead of the field using them for its cursor. The field requests focus on first
 * composition, and AppDivider is a thin wrapper around HorizontalDivider.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.belvetec.ang.R

/** Round icon button that takes D-pad focus and shows the focus outline. */
@Composable
fun TvIconButton(
    icon: Painter,
    contentDescription: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    focusRequester: FocusRequester? = null,
    tvAccessibilityLabel: String? = null,
    backgroundColor: Color = Color.Transparent,
    contentColor: Color? = null,
    descriptionOverride: String? = null,
) {
    // Order matters: the outline comes before clip, so its border is not clipped, and before
    // clickable, whose focus target it outlines. Its 24dp corner is half of 48dp, so the border is
    // a circle.
    Box(
        modifier
            .size(48.dp)
            .dpadFocusOutline(focusRequester, 24.dp)
            .clip(CircleShape)
            .background(backgroundColor)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(
            icon,
            descriptionOverride ?: tvAccessibilityLabel ?: contentDescription,
            Modifier.size(24.dp),
            contentColor ?: LocalContentColor.current,
        )
    }
}

/**
 * The search input of the top bar and its clear button. Left/Right walk [firstInSearchTargets],
 * Down calls [onMoveDown]; the input takes focus when the field appears.
 */
@Composable
fun TvTopBarSearchField(
    searchQuery: String,
    onSearchQueryChange: (String) -> Unit,
    inputFocusRequester: FocusRequester,
    clearFocusRequester: FocusRequester,
    firstInSearchTargets: List<FocusRequester>,
    onMoveDown: () -> Boolean,
) {
    // Keyed on the requester, this runs once per field instance and retries for up to 30 frames
    // until the field is laid out.
    LaunchedEffect(inputFocusRequester) { requestFocusWhenReady(inputFocusRequester) }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextField(
            value = searchQuery,
            onValueChange = onSearchQueryChange,
            // Preview: the text field would otherwise take the arrows for its cursor.
            modifier = Modifier
                .weight(1f)
                .focusRequester(inputFocusRequester)
                .onDpadKeyDown(preview = true) { key ->
                    if (key == Key.DirectionDown) {
                        // The key is consumed only when onMoveDown returns true; otherwise Down
                        // reaches the text field.
                        onMoveDown()
                    } else {
                        // At either end of firstInSearchTargets, or when the input is not in that
                        // list, this yields false, so the text field receives the arrow and moves
                        // its cursor. Other keys also yield false.
                        key.horizontalDirection()?.let { direction ->
                            adjacentDpadFocusTarget(inputFocusRequester, firstInSearchTargets, direction)?.requestFocus()
                        } ?: false
                    }
                },
            placeholder = { Text(stringResource(R.string.menu_item_search)) },
            singleLine = true,
        )
        // The clear button and its requester exist only while there is text, so
        // clearFocusRequester must not be used when the query is empty.
        if (searchQuery.isNotEmpty()) {
            TvIconButton(
                rememberVectorPainter(Icons.Default.Clear),
                stringResource(R.string.acc_clear_search),
                {
                    // Focus goes back to the input before the button leaves with the query.
                    inputFocusRequester.requestFocus()
                    onSearchQueryChange("")
                },
                Modifier.dpadTopBarFocusNavigation(clearFocusRequester, firstInSearchTargets, onMoveDown),
                clearFocusRequester,
            )
        }
    }
}

@Composable
fun AppDivider(modifier: Modifier = Modifier) {
    HorizontalDivider(modifier)
}
