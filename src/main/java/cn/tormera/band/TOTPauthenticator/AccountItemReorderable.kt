/*
 * Wraps one account row in the reorder library's item so it can be dragged within the lazy list,
 * handing the drag flag to the row content.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableItem
import org.burnoutcrew.reorderable.ReorderableLazyListState

@Composable
internal fun AccountItemReorderable(
    itemScope: LazyItemScope,
    reorderableState: ReorderableLazyListState,
    account: TOTPInfo,
    isReorderMode: Boolean,
    activity: MainActivity,
    currentSwipedAccount: MutableState<TOTPInfo?>,
) = with(itemScope) {
    // account.key is what the reorder state uses to match this item, and the isDragging flag
    // passed in drives the row's scale and background.
    ReorderableItem(
        reorderableState = reorderableState,
        key = account.key,
    ) { isDragging ->
        AccountItemContent(
            isDragging,
            isReorderMode,
            account,
            activity,
            reorderableState,
            currentSwipedAccount
        )
    }
}
