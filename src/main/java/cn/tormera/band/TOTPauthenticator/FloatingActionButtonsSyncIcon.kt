/*
 * Draws a sync icon whose rotation eases over 300 ms toward a remembered target angle.
 * SyncRotation receives the shared pressed flag and that target, and runs inside a LaunchedEffect
 * keyed on the flag, so each change of syncButtonPressed starts it again.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer

//同步icon动画
class FloatingActionButtonsSyncIcon(private val syncButtonPressed: MutableState<Boolean>) {

    @Composable
    operator fun invoke() 
    {
        // The target angle survives recomposition, and animateFloatAsState eases toward whatever
        // value is written here.
        val syncRotation = remember { 
            mutableStateOf(0f) 
        }
                            
        val animatedRotation by animateFloatAsState(
            targetValue = syncRotation.value,
            animationSpec = tween(durationMillis = 300),
            label = "sync_rotation"
        )

        // Keying on the flag cancels a running SyncRotation and launches a new one when the flag
        // changes.
        LaunchedEffect(syncButtonPressed.value) {
            SyncRotation(syncButtonPressed, syncRotation)(this)
        }
        Icon(
            imageVector = Icons.Default.Sync,
            contentDescription = "同步",
            modifier = Modifier.graphicsLayer(
                rotationZ = animatedRotation
            )
        )
    }
}
