package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.utils.TOTPGenerator
import kotlinx.coroutines.delay

/**
 * One account card: the live code with its seconds left, copied on tap. Swiping left shows the
 * details button (onViewDetails) and then the delete button, whose confirmation calls onDelete. Null
 * callbacks (reorder mode) leave no room to swipe into. The card closes when swipedAccount names
 * another account.
 */
@Composable
fun ModernTOTPCard(
    modifier: Modifier = Modifier,
    account: TOTPInfo,
    onViewDetails: (() -> Unit)?,
    onDelete: (() -> Unit)?,
    swipedAccount: TOTPInfo?,
    onSwipeStateChange: (TOTPInfo?, SwipeState) -> Unit,
) {
    val density = LocalDensity.current
    val deleteOffset = if (onViewDetails == null) 0f else with(density) { 136.dp.toPx() }
    val detailsOffset = with(density) { 76.dp.toPx() }
    val offsetX = remember { mutableStateOf(0f) }
    val swipeState = remember { mutableStateOf(SwipeState.NONE) }
    val showDeleteConfirmation = remember { mutableStateOf(false) }
    val currentCode = remember(account) { mutableStateOf(account.generateCurrentCode()) }
    val remainingSeconds = remember(account) { mutableStateOf(TOTPGenerator.getRemainingSeconds(account.period)) }
    val copyAnimationTrigger = remember { mutableStateOf(false) }
    val showCopySuccess = remember { mutableStateOf(false) }
    val urgentColorAlpha = animateFloatAsState(if (remainingSeconds.value <= 5) 0.3f else 0f, label = "urgent_color")
    val codeScale = animateFloatAsState(if (remainingSeconds.value <= 5) 1.05f else 1f, label = "code_scale")
    val copyScale = animateFloatAsState(if (copyAnimationTrigger.value) 1.15f else 1f, label = "copy_scale")

    // The code and the seconds left are read again once a second, so a new period shows at once.
    LaunchedEffect(account) {
        while (true) {
            currentCode.value = account.generateCurrentCode()
            remainingSeconds.value = TOTPGenerator.getRemainingSeconds(account.period)
            delay(1000)
        }
    }
    LaunchedEffect(copyAnimationTrigger.value) {
        if (copyAnimationTrigger.value) {
            delay(150)
            copyAnimationTrigger.value = false
        }
    }
    LaunchedEffect(showCopySuccess.value) {
        if (showCopySuccess.value) {
            delay(1500)
            showCopySuccess.value = false
        }
    }
    LaunchedEffect(swipedAccount) {
        if (swipedAccount != account && swipeState.value != SwipeState.NONE) {
            offsetX.value = 0f
            swipeState.value = SwipeState.NONE
        }
    }

    val content = ModernTOTPCardContent(
        Modifier, deleteOffset, detailsOffset, onSwipeStateChange, account, swipeState, onViewDetails ?: {},
        offsetX, showDeleteConfirmation, urgentColorAlpha, LocalClipboardManager.current, currentCode,
        copyAnimationTrigger, showCopySuccess, remainingSeconds, codeScale, copyScale
    )
    AnimatedVisibility(visible = true, modifier = modifier) {
        with(content) { Content() }
    }

    if (showDeleteConfirmation.value) {
        AlertDialog(
            onDismissRequest = { showDeleteConfirmation.value = false },
            title = { Text("删除账户") },
            text = { Text("确定要删除 ${account.name} 吗？") },
            confirmButton = {
                DeleteConfirmButton(onDelete, onSwipeStateChange, showDeleteConfirmation, offsetX, swipeState)()
            },
            dismissButton = { TextButton(onClick = { showDeleteConfirmation.value = false }) { Text("取消") } }
        )
    }
}

// Round badge with the service's first letter.
@Composable
fun ServiceIcon(serviceName: String) {
    Box(
        modifier = Modifier
            .size(40.dp)
            .background(MaterialTheme.colorScheme.primaryContainer, CircleShape),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = serviceName.take(1).uppercase(),
            color = MaterialTheme.colorScheme.onPrimaryContainer,
            fontSize = 18.sp,
            fontWeight = FontWeight.Bold
        )
    }
}

// Red for the last 5 seconds, orange up to 10, the theme's primary colour before that.
@Composable
fun getCodeColor(seconds: Int): Color = when {
    seconds <= 5 -> MaterialTheme.colorScheme.error
    seconds <= 10 -> Color(0xFFE67E00)
    else -> MaterialTheme.colorScheme.primary
}

fun copyCodeToClipboard(
    clipboardManager: ClipboardManager,
    code: State<String>,
    trigger: MutableState<Boolean>,
    showCopySuccess: MutableState<Boolean>
) {
    clipboardManager.setText(AnnotatedString(code.value))
    trigger.value = true
    showCopySuccess.value = true
}
