/*
 * Renders one account row of a reorderable lazy list. It looks up the TOTPInfo at the given index
 * and wraps it in a ReorderableItem keyed by info.key. While the row is dragged, it animates the
 * card's elevation, scale and background colour. The card body comes from
 * reorderableBandAccountCardBody, which gets the same reorderable state.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

class ReorderableBandAccountItemContent(
    private val items: List<TOTPInfo>,
    private val reorderableState: ReorderableLazyListState
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be within items, or this lookup throws.
        val info = items[index]
        // info.key identifies this row to the reorder state, so it should match the key the list
        // gives the item.
        scope.ReorderableItem(reorderableState, info.key) { isDragged ->
            val elevation by animateDpAsState(
                targetValue = if (isDragged) 12.dp else 2.dp,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                label = "elevation"
            )
            // A dragged row grows to 1.03 times its size on both axes. The bouncy spring lets
            // scale and elevation (2dp to 12dp) overshoot slightly before settling.
            val dragScale by animateFloatAsState(
                targetValue = if (isDragged) 1.03f else 1f,
                animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
                label = "drag_scale"
            )

            // graphicsLayer scales only the drawing, so the enlarged card does not change the
            // row's measured size or push its neighbours.
            Card(
                modifier = Modifier
                    .fillMaxWidth()
                    .graphicsLayer(
                        scaleX = dragScale,
                        scaleY = dragScale
                    )
                    .animateContentSize(),
                colors = CardDefaults.cardColors(
                    containerColor = if (isDragged) MaterialTheme.colorScheme.surfaceContainerHighest
                    else MaterialTheme.colorScheme.surface
                ),
                elevation = CardDefaults.cardElevation(
                    defaultElevation = elevation
                ),
                content = reorderableBandAccountCardBody(reorderableState, info)
            )
        }
    }
}
