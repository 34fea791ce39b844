/*
 * Renders the lazy-list row at an index as a SyncAccountCard for the account at that index in
 * items. Each of the card's three callbacks acts on that one account.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

class SyncAccountItemContent(private val items: List<SyncAccount>, private val onSyncToWatch: (List<TOTPInfo>) -> Unit, private val onSyncToPhone: (List<TOTPInfo>) -> Unit, private val onDeleteFromBand: (TOTPInfo) -> Unit) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within the list the lazy list was built from, or this throws.
        val syncAccount = items[index]
        // The two sync callbacks wrap the account in a single-item list to fit handlers that take
        // lists. Delete passes the TOTPInfo itself. isBandList is true for every row drawn here.
        SyncAccountCard(
            syncAccount = syncAccount,
            onSyncToWatch = { onSyncToWatch(listOf(syncAccount.account)) },
            onSyncToPhone = { onSyncToPhone(listOf(syncAccount.account)) },
            onDeleteFromBand = { onDeleteFromBand(syncAccount.account) },
            isBandList = true
        )
    }
}
