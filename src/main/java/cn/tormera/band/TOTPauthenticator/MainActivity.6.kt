package cn.tormera.band.TOTPauthenticator

import androidx.activity.ComponentActivity
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.FloatingActionButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Shows two stacked buttons. Each one shrinks while its own pressed flag is true, and the sync
     * icon also spins.
     */
    @Composable
    fun FloatingActionButtons(
        modifier: Modifier = Modifier,
        onAddClick: () -> Unit,
        onSyncClick: () -> Unit
    ) {
        // 跟踪按钮点击状态
        var isAddButtonPressed by remember { mutableStateOf(false) }
        // Each button has its own flag, so pressing one never animates the other.
        var isSyncButtonPressed by remember { mutableStateOf(false) }
        val coroutineScope = rememberCoroutineScope()

        // 动画效果
        val addButtonScale by animateFloatAsState(
            targetValue = if (isAddButtonPressed) 0.95f else 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            label = "add_button_scale"
        )

        val syncButtonScale by animateFloatAsState(
            targetValue = if (isSyncButtonPressed) 0.95f else 1f,
            animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy),
            label = "sync_button_scale"
        )

        // The Column stacks top to bottom, so the sync button sits above the add button. End
        // alignment lines up their right edges.
        Column(
            modifier = modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.End
        ) {
            // 同步按钮
            FloatingActionButton(
                onClick = {
                    isSyncButtonPressed = true
                    coroutineScope.launch {
                        // The callbacks are plain functions, so this block runs straight through.
                        // The flag stays true only until the launched block has run. If the
                        // callback throws, the reset below is never reached and the button stays
                        // shrunk.
                        onSyncClick()
                        isSyncButtonPressed = false
                    }
                },
                modifier = Modifier
                    .graphicsLayer(
                        scaleX = syncButtonScale,
                        scaleY = syncButtonScale
                    )
                    .animateContentSize(),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.secondaryContainer,
                contentColor = MaterialTheme.colorScheme.onSecondaryContainer,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp)
            ) {
                // 360 degrees is a full turn, so the icon looks the same at both ends. When the
                // flag resets, the icon turns back the other way to 0.
                val rotation by animateFloatAsState(
                    targetValue = if (isSyncButtonPressed) 360f else 0f,
                    label = "sync_rotation"
                )
                Icon(
                    Icons.Default.Refresh,
                    contentDescription = "同步",
                    modifier = Modifier.graphicsLayer(rotationZ = rotation)
                )
            }

            // 添加按钮
            FloatingActionButton(
                onClick = {
                    isAddButtonPressed = true
                    coroutineScope.launch {
                        // This follows the same pattern as the sync button: the flag resets only
                        // after onAddClick returns normally.
                        onAddClick()
                        isAddButtonPressed = false
                    }
                },
                modifier = Modifier
                    .graphicsLayer(
                        scaleX = addButtonScale,
                        scaleY = addButtonScale
                    )
                    .animateContentSize(),
                shape = CircleShape,
                containerColor = MaterialTheme.colorScheme.primary,
                contentColor = MaterialTheme.colorScheme.onPrimary,
                elevation = FloatingActionButtonDefaults.elevation(0.dp, 0.dp)
            ) {
                Icon(
                    Icons.Default.Add,
                    contentDescription = "添加"
                )
            }
        }
    }
}
