/*
 * Draws one synchronisable account for each lazy-list index. The index picks a SyncAccount from
 * items, and both callbacks are bound to that account before being passed to SyncAccountCard.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

internal class GroupedAccountsItemContent(
    private val items: List<SyncAccount>,
    private val onSyncToWatch: (SyncAccount) -> Unit,
    private val onSyncToPhone: (SyncAccount) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val account = items[index]

        // Keyed on both the callback and the account, so the bound lambda is rebuilt only when
        // either changes and keeps the same instance otherwise.
        val onSyncToWatchAction = remember(onSyncToWatch, account) {
            { onSyncToWatch(account) }
        }
        val onSyncToPhoneAction = remember(onSyncToPhone, account) {
            { onSyncToPhone(account) }
        }

        SyncAccountCard(
            syncAccount = account,
            onSyncToWatch = onSyncToWatchAction,
            onSyncToPhone = onSyncToPhoneAction,
            null,
            true
        )
    }
}
