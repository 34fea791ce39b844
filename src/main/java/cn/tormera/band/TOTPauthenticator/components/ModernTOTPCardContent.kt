/*
 * Draws one swipeable account card: it shows the current code, a countdown and a colour cue, and
 * has action buttons that appear behind it. Every value it reads or writes is a MutableState or
 * State object supplied by the caller, so the caller and this card share the same state. Dragging
 * left slides the front card. On release the offset snaps to one of three stops (0, -detailsOffset
 * or -deleteOffset), and the matching SwipeState decides which buttons fade in. Tapping the code
 * area passes copying to copyCodeToClipboard, and codeScale and copyScale scale the code text.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.draggable
import androidx.compose.foundation.gestures.rememberDraggableState
import androidx.compose.foundation.gestures.Orientation
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import kotlin.math.roundToInt

/**
 * Owns none of its state: offsetX, swipeState and the copy flags are the caller's objects, so
 * writes made here are seen by the caller on the next recomposition. deleteOffset and
 * detailsOffset are pixel distances and are used as negative stops for the drag.
 */
internal class ModernTOTPCardContent(
    private val modifier: Modifier,
    private val deleteOffset: Float,
    private val detailsOffset: Float,
    private val onSwipeStateChange: (TOTPInfo?, SwipeState) -> Unit,
    private val account: TOTPInfo,
    private val swipeState: MutableState<SwipeState>,
    private val onViewDetails: () -> Unit,
    private val offsetX: MutableState<Float>,
    private val showDeleteConfirmation: MutableState<Boolean>,
    private val urgentColorAlpha: State<Float>,
    private val clipboardManager: ClipboardManager,
    private val currentCode: MutableState<String>,
    private val copyAnimationTrigger: MutableState<Boolean>,
    private val showCopySuccess: MutableState<Boolean>,
    private val remainingSeconds: MutableState<Int>,
    private val codeScale: State<Float>,
    private val copyScale: State<Float>
) {
    /**
     * As an extension on AnimatedVisibilityScope, this can only be called inside an
     * AnimatedVisibility content block.
     */
    @Composable
    fun AnimatedVisibilityScope.Content() {
        // The Box stacks its children, so the action row drawn first sits underneath the sliding
        // card drawn second and shows only where the card has moved aside.
        Box(modifier.fillMaxWidth()) {
            // Arrangement.End places the buttons at the right edge, which is the side the card
            // uncovers when it is dragged left (negative offset). The fixed 72dp height keeps the
            // row the same height whether or not any button is visible.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(72.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // The details button stays visible in both the DETAILS and DELETE states, so
                // moving from DETAILS to DELETE adds the delete button next to it. Entry uses a
                // bouncy spring with damping 0.5 that scales up from 0. Exit is a 200ms fade and
                // shrink.
                AnimatedVisibility(
                    visible = swipeState.value == SwipeState.DETAILS || swipeState.value == SwipeState.DELETE,
                    enter = fadeIn(
                        animationSpec = spring(
                            dampingRatio = 0.5f
                        ),
                        initialAlpha = 0f
                    ) + scaleIn(
                        animationSpec = spring(
                            dampingRatio = 0.5f
                        ),
                        initialScale = 0f
                    ),
                    exit = fadeOut(animationSpec = tween(delayMillis = 0, durationMillis = 200), targetAlpha = 0f) +
                            scaleOut(
                                animationSpec = tween(delayMillis = 0, durationMillis = 200),
                                targetScale = 0f
                            )
                ) {
                    // A new ViewDetailsButton is built on every recomposition. It receives the
                    // details callback together with the shared offset and swipe state objects and
                    // the swipe-change callback.
                    with(ViewDetailsButton(
                        onViewDetails,
                        onSwipeStateChange,
                        offsetX,
                        swipeState
                    )) { invoke() }
                }

                // This 12dp gap is always laid out, even when neither button is visible.
                Spacer(modifier = Modifier.width(12.dp))

                // The delete button appears only in the DELETE state, using the same enter and
                // exit animations as the details button.
                AnimatedVisibility(
                    visible = swipeState.value == SwipeState.DELETE,
                    enter = fadeIn(
                        animationSpec = spring(
                            dampingRatio = 0.5f
                        ),
                        initialAlpha = 0f
                    ) + scaleIn(
                        animationSpec = spring(
                            dampingRatio = 0.5f
                        ),
                        initialScale = 0f
                    ),
                    exit = fadeOut(animationSpec = tween(delayMillis = 0, durationMillis = 200), targetAlpha = 0f) +
                            scaleOut(
                                animationSpec = tween(delayMillis = 0, durationMillis = 200),
                                targetScale = 0f
                            )
                ) {
                    // DeleteButton only receives the confirmation flag, so the card itself never
                    // removes the account.
                    with(DeleteButton(showDeleteConfirmation)) { invoke() }
                }
            }

            // The offset is rounded to whole pixels; for example -149.6 becomes -150. The
            // background is opaque, so the card hides the buttons behind it until it moves.
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .offset { IntOffset(offsetX.value.roundToInt(), 0) }
                    .background(
                        if (urgentColorAlpha.value > 0f) {
                            // Any urgentColorAlpha above zero tints the card with errorContainer
                            // at that alpha, for example 0.4. Zero leaves the plain surface
                            // colour.
                            MaterialTheme.colorScheme.errorContainer.copy(alpha = urgentColorAlpha.value)
                        } else {
                            MaterialTheme.colorScheme.surface
                        }
                    )
                    .draggable(
                        state = rememberDraggableState(
                            onDelta = { delta ->
                                val newOffset = offsetX.value + delta
                                if (newOffset <= 0f) {
                                    // A delta is applied only if the result stays at or left of
                                    // zero, so the card never moves right of its rest position. A
                                    // step that would cross zero is dropped completely: at -5 with
                                    // a delta of +10, the card stays at -5 and does not clamp to
                                    // 0. Leftward movement stops at -deleteOffset.
                                    offsetX.value = newOffset.coerceAtLeast(-deleteOffset)
                                }
                            }
                        ),
                        orientation = Orientation.Horizontal,
                        onDragStopped = {
                            val dragFraction = offsetX.value / deleteOffset
                            when {
                                // dragFraction is the dragged part of deleteOffset. With
                                // deleteOffset 200 and offset -150 it is -0.75, which snaps
                                // to DELETE. This check runs before the details one, so a long
                                // drag skips DETAILS.
                                dragFraction <= -0.7f -> {
                                    // Snapping to the exact stop makes the card rest where the
                                    // delete button is fully uncovered, whatever the release point
                                    // was.
                                    offsetX.value = -deleteOffset
                                    onSwipeStateChange(account, SwipeState.DELETE)
                                    swipeState.value = SwipeState.DELETE
                                }
                                // This branch compares the raw offset, not the fraction. With
                                // deleteOffset 200 and detailsOffset 100, a release at -120 gives
                                // a fraction of -0.6, fails the delete check, passes this check
                                // and snaps to -100.
                                offsetX.value <= -detailsOffset -> {
                                    offsetX.value = -detailsOffset
                                    // The callback runs before swipeState is written, so during
                                    // the call it still sees the previous state. The same order
                                    // applies in the other two branches.
                                    onSwipeStateChange(account, SwipeState.DETAILS)
                                    swipeState.value = SwipeState.DETAILS
                                }
                                else -> {
                                    // A shorter drag, for example -80 with the stops above,
                                    // returns to 0 and reports NONE, which hides both buttons.
                                    offsetX.value = 0f
                                    onSwipeStateChange(account, SwipeState.NONE)
                                    swipeState.value = SwipeState.NONE
                                }
                            }
                        }
                    )
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(16.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    ServiceIcon(account.name)

                    Spacer(modifier = Modifier.width(16.dp))

                    Column(
                        modifier = Modifier.weight(1f),
                        verticalArrangement = Arrangement.Top
                    ) {
                        Text(
                            text = account.name,
                            fontSize = 16.sp,
                            color = MaterialTheme.colorScheme.onSurface,
                            fontWeight = FontWeight.Medium,
                            maxLines = 1
                        )

                        // The second line is left out when usr is empty, so a card without a
                        // username shows only its name.
                        if (account.usr.isNotEmpty()) {
                            Text(
                                text = account.usr,
                                fontSize = 14.sp,
                                color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                                maxLines = 1
                            )
                        }
                    }

                    Spacer(modifier = Modifier.width(16.dp))

                    Box(
                        modifier = Modifier
                    ) {
                        // The source is remembered across recompositions. With indication set to
                        // null, taps on the code give no ripple, and the scale animation is the
                        // only visual response.
                        val interactionSource = remember { MutableInteractionSource() }

                        // animateContentSize smooths size changes in this column, for example when
                        // the code text changes length. Tapping anywhere in the padded area starts
                        // the copy.
                        Column(
                            modifier = Modifier
                                .animateContentSize()
                                .clickable(
                                    interactionSource = interactionSource,
                                    indication = null,
                                    onClick = {
                                        copyCodeToClipboard(
                                            clipboardManager,
                                            currentCode,
                                            copyAnimationTrigger,
                                            showCopySuccess
                                        )
                                    }
                                )
                                .padding(8.dp),
                            horizontalAlignment = Alignment.End
                        ) {
                            val codeText = currentCode.value

                            // For the type string compared here, in any letter case, the code is
                            // shown as it is. Other codes are split after three characters:
                            // "123456" becomes "123 456". A shorter code such as "12" becomes "12
                            // " and an empty one becomes a single space.
                            val displayCode = if (account.type.lowercase() == "steam") {
                                codeText
                            } else {
                                "${codeText.take(3)} ${codeText.drop(3)}"
                            }

                            // The code, the seconds label and the status dot all take their colour
                            // from getCodeColor with the same remaining seconds, so they change
                            // together.
                            val codeColor = getCodeColor(remainingSeconds.value)

                            // The two scales multiply, so codeScale 1.1 with copyScale 0.9 draws
                            // at 0.99. graphicsLayer scaling does not change the measured size, so
                            // neighbouring layout does not move.
                            Text(
                                text = displayCode,
                                modifier = Modifier.graphicsLayer(
                                    scaleX = codeScale.value * copyScale.value,
                                    scaleY = codeScale.value * copyScale.value
                                ),
                                color = codeColor,
                                fontSize = 18.sp,
                                fontWeight = FontWeight.SemiBold,
                                fontFamily = FontFamily.Monospace,
                                letterSpacing = 1.sp
                            )

                            Spacer(modifier = Modifier.height(4.dp))

                            Row(
                                horizontalArrangement = Arrangement.spacedBy(4.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // The label shows the bare count with an "s" suffix, for example
                                // "7s", at 70% of the code colour's alpha.
                                Text(
                                    text = "${remainingSeconds.value}s",
                                    fontSize = 12.sp,
                                    color = getCodeColor(remainingSeconds.value).copy(alpha = 0.7f),
                                    fontWeight = FontWeight.Medium
                                )

                                // 剩余时间状态点
                                val dotColor = if (remainingSeconds.value <= 10) {
                                    // From 10 seconds down, including 10, the dot takes the code
                                    // colour at 0.8 alpha. Above that it stays a faint outline
                                    // grey at 0.3.
                                    getCodeColor(remainingSeconds.value).copy(alpha = 0.8f)
                                } else {
                                    MaterialTheme.colorScheme.outline.copy(alpha = 0.3f)
                                }

                                Box(
                                    modifier = Modifier
                                        .size(6.dp)
                                        .clip(CircleShape)
                                        .background(dotColor)
                                        .animateContentSize()
                                )
                            }
                        }

                        if (showCopySuccess.value) {
                            Surface(
                                modifier = Modifier
                                    .align(Alignment.CenterEnd)
                                    .offset(y = 20.dp),
                                shape = RoundedCornerShape(6.dp),
                                color = MaterialTheme.colorScheme.primary
                            ) {
                            }
                        }
                    }
                }

                // 底部分割线
                Box(
                    modifier = Modifier
                        .align(Alignment.BottomStart)
                        .fillMaxWidth()
                        .padding(start = 72.dp)
                        .height(1.dp)
                        .background(MaterialTheme.colorScheme.outline.copy(alpha = 0.12f))
                )
            }
        }
    }
}
