/*
 * Wraps one item of a reorderable list in a Surface whose look follows two caller flags. isMoving
 * gives a rounded shape, secondary container color, tonal elevation and a border overlay, while
 * isDragging alone only raises the animated shadow. The whole item surface acts as the long-press
 * drag handle from the item scope, and haptic feedback fires when a drag starts.
 */
package com.belvetec.ang.ui.compose

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import sh.calvin.reorderable.ReorderableCollectionItemScope

// 在拖动和释放时提供 elevation 动画
@Composable
private fun reorderableElevation(
    isDragging: Boolean,
    isMoving: Boolean
): State<Dp> = animateDpAsState(
    targetValue = when {
        // 移动中 → 更高的阴影
        isMoving -> 16.dp
        // 拖动中 → 略高
        isDragging -> 4.dp
        // 释放 → 回到 0
        else -> 0.dp
    },
    label = "ReorderableElevation"
)

// 长按拖动把手；开始拖动时触发触感反馈
@Composable
private fun Modifier.tvReorderableDragHandle(
    scope: ReorderableCollectionItemScope
): Modifier {
    // Read here so the remembered drag-start callback is rebuilt only when the haptic provider
    // changes.
    val hapticFeedback = LocalHapticFeedback.current
    // longPressDraggableHandle is a member of the scope, so with(scope) lets it extend this
    // Modifier.
    return with(scope) {
        longPressDraggableHandle(
            onDragStarted = remember(hapticFeedback) {
                { hapticFeedback.performHapticFeedback(HapticFeedbackType.GestureThresholdActivate) }
            }
        )
    }
}

@Composable
fun TvReorderableItem(
    scope: ReorderableCollectionItemScope,
    isDragging: Boolean,
    isMoving: Boolean,
    content: @Composable () -> Unit
) {
    // Shadow animates to 16.dp when moving, 4.dp when only dragging, else 0.dp; isMoving wins when
    // both flags are true.
    val elevation by reorderableElevation(isDragging, isMoving)
    // The border overlay reuses this shape so its outline follows the same corners.
    val shape: Shape = if (isMoving) RoundedCornerShape(12.dp) else RectangleShape
    Box(modifier = Modifier.fillMaxWidth()) {
        Surface(
            modifier = Modifier.fillMaxWidth().tvReorderableDragHandle(scope),
            shape = shape,
            color = if (isMoving) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
            tonalElevation = if (isMoving) 8.dp else 0.dp,
            shadowElevation = elevation
        ) {
            content()
        }
        // 移动时显示描边
        if (isMoving) {
            // Declared after the Surface, so it draws on top; matchParentSize fits it to the Box
            // without changing the Box's measured size.
            Box(
                modifier = Modifier
                    .matchParentSize()
                    .border(4.dp, MaterialTheme.colorScheme.secondary, shape)
            )
        }
    }
}
