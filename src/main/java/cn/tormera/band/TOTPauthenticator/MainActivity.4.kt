package cn.tormera.band.TOTPauthenticator

import androidx.activity.ComponentActivity
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.EaseInOutSine
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Key
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class MainActivity : ComponentActivity() {

    @Composable
    fun EmptyState() {
        // Starts false so the first frame composes every AnimatedVisibility below as hidden;
        // flipping it afterwards is what makes their enter transitions play instead of the items
        // just appearing.
        var isPulsing by remember { mutableStateOf(false) }
        
        // Because the spec is infinite and reverses, once the target moves to 1.05 the scale
        // swings 1.0 → 1.05 → 1.0 without end, 2000 ms each way.
        val pulseAnimation by animateFloatAsState(
            targetValue = if (isPulsing) 1.05f else 1.0f,
            animationSpec = infiniteRepeatable(
                animation = tween(2000, easing = EaseInOutSine),
                repeatMode = RepeatMode.Reverse
            ),
            label = "pulse_scale"
        )
        
        // Start pulsing animation
        LaunchedEffect(Unit) {
            // Runs once when EmptyState enters composition, after the first frame, and starts both
            // the entrance transitions and the endless pulse.
            isPulsing = true
        }
        
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center
        ) {
            // The key drops in from one full icon height above, bouncing on a medium spring while
            // fading in over 800 ms.
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { -it },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioMediumBouncy
                    )
                ) + fadeIn(animationSpec = tween(800))
            ) {
                // The pulse scale applies only to the icon, so the text below keeps its size.
                Icon(
                    imageVector = Icons.Default.Key,
                    contentDescription = "Security key",
                    modifier = Modifier
                        .size(80.dp)
                        .scale(pulseAnimation),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            
            Spacer(modifier = Modifier.height(24.dp))
            
            // The texts rise from half their own height below, so the icon and the texts come in
            // from opposite directions.
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { it / 2 },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioMediumBouncy
                    )
                ) + fadeIn(animationSpec = tween(600))
            ) {
                Text(
                    text = stringResource(R.string.no_accounts),
                    fontSize = 20.sp,
                    fontWeight = FontWeight.W600,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurface
                )
            }
            
            Spacer(modifier = Modifier.height(8.dp))
            
            // A low-bouncy spring settles this smaller line more slowly than the title above.
            AnimatedVisibility(
                visible = isPulsing,
                enter = slideInVertically(
                    initialOffsetY = { it / 2 },
                    animationSpec = spring(
                        dampingRatio = Spring.DampingRatioLowBouncy
                    )
                ) + fadeIn(animationSpec = tween(800))
            ) {
                Text(
                    text = stringResource(R.string.no_accounts_desc),
                    fontSize = 14.sp,
                    textAlign = TextAlign.Center,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
    }
}
