/*
 * Draws one account row in one of two forms, chosen by isReorderMode. In reorder mode a drag
 * handle slides in beside a card with no view, delete or swipe actions. Otherwise the card gets
 * select, delete and swipe handlers built from the activity, the account and the caller's
 * currentSwipedAccount state, so they can read and change which account is swiped. The isDragging
 * flag comes from the enclosing reorderable item and only changes the row's scale and background.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateContentSize
import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInHorizontally
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.graphicsLayer
import cn.tormera.band.TOTPauthenticator.components.ModernTOTPCard
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableLazyListState

/**
 * Content of one account row. While dragged it is scaled up slightly and gets a
 * translucent background; in reorder mode the card is preceded by a drag handle.
 */
@Composable
internal fun BoxScope.AccountItemContent(
    isDragging: Boolean,
    isReorderMode: Boolean,
    account: TOTPInfo,
    activity: MainActivity,
    reorderableState: ReorderableLazyListState,
    currentSwipedAccount: MutableState<TOTPInfo?>,
) {
    // Springs between 1 and 1.02, so a dragged row grows by 2%; the medium bouncy damping lets it
    // overshoot a little before it settles.
    val dragScale by animateFloatAsState(
        targetValue = if (isDragging) 1.02f else 1f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy
        ),
        label = "drag_scale"
    )
    // graphicsLayer scales only the drawing, not the measured size, so the drag scale never pushes
    // neighbouring rows; the background comes after it in the chain and scales with it, and
    // animateContentSize animates the height change when the mode switches the content.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .graphicsLayer(
                scaleX = dragScale,
                scaleY = dragScale
            )
            .background(
                color = if (isDragging) {
                    // A half-transparent highest container colour marks the dragged row; at rest
                    // the plain surface colour is used.
                    MaterialTheme.colorScheme.surfaceContainerHighest.copy(alpha = 0.5f)
                } else {
                    MaterialTheme.colorScheme.surface
                }
            )
            .animateContentSize(),
        contentAlignment = Alignment.TopStart
    ) {
        Row(
            modifier = Modifier,
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top
        ) {
            if (isReorderMode) {
                // weight(1f) gives this inner row all of the outer row's width, and the card's own
                // weight then fills whatever the drag handle leaves.
                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The transition state starts hidden with a visible target, so the enter
                    // animation runs as soon as the handle is composed; remember stops it
                    // restarting on recomposition, so it plays again only when this branch is
                    // composed anew.
                    AnimatedVisibility(
                        visibleState = remember { MutableTransitionState(false).apply { targetState = true } },
                        enter = slideInHorizontally(
                            initialOffsetX = { -it },
                            animationSpec = spring(
                                dampingRatio = Spring.DampingRatioMediumBouncy
                            )
                        ) + fadeIn()
                    ) {
                        AccountsListDragHandle(reorderableState = reorderableState)
                    }

                    // Null handlers and a no-op swipe callback leave the card without view, delete
                    // or swipe actions while reordering.
                    ModernTOTPCard(
                        modifier = Modifier.weight(1f),
                        account = account,
                        onViewDetails = null,
                        onDelete = null,
                        swipedAccount = null,
                        onSwipeStateChange = { _, _ -> },
                    )
                }
            } else {
                // The swipe handlers are remembered per activity and account, so they are rebuilt
                // only when either one changes. They receive the MutableState itself rather than
                // its value, so they always see the current swiped account. Reading
                // currentSwipedAccount.value for swipedAccount recomposes this card whenever the
                // swiped account changes.
                ModernTOTPCard(
                    account = account,
                    onViewDetails = remember(activity, account) {
                        AccountsListSelectAction(
                            activity,
                            account,
                            currentSwipedAccount
                        )
                    },
                    onDelete = remember(activity, account) {
                        AccountsListDeleteAction(
                            activity,
                            account,
                            currentSwipedAccount
                        )
                    },
                    swipedAccount = currentSwipedAccount.value,
                    onSwipeStateChange = remember { AccountsListSwipeTracker(currentSwipedAccount) },
                )
            }
        }
    }
}
