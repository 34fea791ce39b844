/*
 * Renders a 48dp circular info button in the primary-container colour. Tapping it runs the
 * optional onViewDetails callback and then collapses the swiped row. It writes 0f to offsetX and
 * NONE to swipeState, the two caller-owned MutableState values, and then calls
 * onSwipeStateChange(null, SwipeState.NONE) so the caller learns that no item is swiped. As an
 * extension on AnimatedVisibilityScope, invoke can only be called inside an AnimatedVisibility
 * content block.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

// 查看详情按钮
internal class ViewDetailsButton(
    private val onViewDetails: (() -> Unit)?,
    private val onSwipeStateChange: (TOTPInfo?, SwipeState) -> Unit,
    private val offsetX: MutableState<Float>,
    private val swipeState: MutableState<SwipeState>
) {
    @Composable
    operator fun AnimatedVisibilityScope.invoke() {
        // Keyed on the callbacks, so a different onViewDetails or onSwipeStateChange rebuilds the
        // click lambda. A null onViewDetails skips straight to the reset.
        val onClick = remember(onViewDetails, onSwipeStateChange) {
            {
                onViewDetails?.invoke()
                offsetX.value = 0f
                swipeState.value = SwipeState.NONE
                onSwipeStateChange(null, SwipeState.NONE)
            }
        }
        // The clip precedes background and clickable, so the fill and the ripple both stay inside
        // the circle.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.primaryContainer)
                .clickable(onClick = onClick)
                .animateContentSize(),
            contentAlignment = Alignment.Center
        ) {
            Icon(
                Icons.Default.Info,
                contentDescription = "查看详情",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onPrimaryContainer
            )
        }
    }
}
