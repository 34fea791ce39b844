/*
 * Renders the account at a given index inside an AnimatedVisibility tied to a shared list-visible
 * flag, so the account slides and fades in and out. The row itself is built by
 * AccountsListItemContent. That function receives the reorder state, the reorder-mode flag, the
 * activity and the shared state holding the currently swiped account, all passed through
 * unchanged.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableLazyListState

/**
 * 账户列表项索引内容
 */
internal class IndexedItemContent(
    private val items: List<TOTPInfo>,
    private val listVisible: MutableState<Boolean>,
    private val reorderableState: ReorderableLazyListState,
    private val isReorderMode: Boolean,
    private val activity: MainActivity,
    private val currentSwipedAccount: MutableState<TOTPInfo?>
) {

    @Composable
    operator fun invoke(lazyItemScope: LazyItemScope, index: Int) {
        // The index must lie within items. An out-of-range index throws IndexOutOfBoundsException,
        // so items must be the same list whose size was given to the lazy list.
        val totpInfo = items[index]
        // Entry slides with a bouncy spring (damping 0.5) and a 400 ms fade. Exit uses the same
        // spring with a 200 ms fade, so rows leave faster than they arrive.
        AnimatedVisibility(
            visible = listVisible.value,
            enter = slideInVertically(
                animationSpec = spring(dampingRatio = 0.5f),
                initialOffsetY = remember { AccountsListSlideInOffset }
            ) + fadeIn(animationSpec = tween(durationMillis = 400)),
            exit = slideOutVertically(
                animationSpec = spring(dampingRatio = 0.5f),
                targetOffsetY = remember { AccountsListSlideOutOffset }
            ) + fadeOut(animationSpec = tween(durationMillis = 200)),
            content = {
                AccountsListItemContent(
                    lazyItemScope,
                    reorderableState,
                    totpInfo,
                    isReorderMode,
                    activity,
                    currentSwipedAccount
                )(this)
            }
        )
    }
}
