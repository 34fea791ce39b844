/*
 * Draws the header above accounts held only on the phone, passing AccountGroupHeader a title, a
 * subtitle saying they must be synced to the band before they can be sorted, the phone icon and
 * the primary colour.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

/**
 * Only the list's size is read, and it becomes the header's count.
 */
class PhoneOnlyAccountsHeaderItem(private val phoneOnlyAccounts: List<SyncAccount>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // 仅手机账户标题
        AccountGroupHeader(
            title = "仅手机账户",
            subtitle = "需同步到手环后才能参与排序",
            icon = Icons.Default.PhoneAndroid,
            color = MaterialTheme.colorScheme.primary,
            count = phoneOnlyAccounts.size
        )
    }
}
