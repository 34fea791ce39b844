package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableLazyListState

/**
 * 账户列表项内容: the reorderable row, shown inside IndexedItemContent's AnimatedVisibility.
 */
internal class AccountsListItemContent(
    private val lazyItemScope: LazyItemScope,
    private val reorderableState: ReorderableLazyListState,
    private val totpInfo: TOTPInfo,
    private val isReorderMode: Boolean,
    private val activity: MainActivity,
    private val currentSwipedAccount: MutableState<TOTPInfo?>
) {
    @Composable
    operator fun invoke(scope: AnimatedVisibilityScope) {
        AccountItemReorderable(lazyItemScope, reorderableState, totpInfo, isReorderMode, activity, currentSwipedAccount)
    }
}
