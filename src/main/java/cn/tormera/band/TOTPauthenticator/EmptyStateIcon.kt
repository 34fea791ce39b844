/*
 * Draws a 120 dp security icon in the theme's primary colour at 60% opacity, scaled on both axes
 * by a shared float state so that it pulses while that state animates.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import androidx.compose.foundation.layout.size

/**
 * 空状态图标
 */
internal class EmptyStateIcon(
    private val pulseScale: State<Float>
) {

    @Composable
    operator fun invoke(state: AnimatedVisibilityScope) {
        // The icon is redrawn whenever pulseScale.value changes. A scale of 1.0 draws it at 120
        // dp, and 1.1 draws it about 132 dp wide without changing the space it takes in layout.
        Icon(
            imageVector = Icons.Default.Security,
            contentDescription = null,
            modifier = Modifier
                .size(120.dp)
                .graphicsLayer(
                    scaleX = pulseScale.value,
                    scaleY = pulseScale.value
                ),
            tint = MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
        )
    }
}
