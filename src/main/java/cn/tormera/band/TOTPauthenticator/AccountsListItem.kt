package cn.tormera.band.TOTPauthenticator

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableLazyListState

/**
 * One row of AccountsList. enabled is reorder mode. Every row shares the activity's
 * currentSwipedAccount, so opening one card closes the others.
 */
@Composable
internal fun LazyItemScope.AccountsListItem(
    totpInfo: TOTPInfo,
    enabled: Boolean,
    reorderableLazyListState: ReorderableLazyListState,
    dragging: Boolean,
    activity: MainActivity,
    onEdit: () -> Unit,
) {
    AccountItemReorderable(this, reorderableLazyListState, totpInfo, enabled, activity, activity.currentSwipedAccount)
}
