/*
 * Draws the header above the band's accounts, passing AccountGroupHeader a title, a subtitle
 * saying they are shown in band order and can be reordered, the watch icon and the secondary
 * colour.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import cn.tormera.band.TOTPauthenticator.sync.SyncAccount

/**
 * Only the list's size is read, and it becomes the header's count.
 */
class BandAccountsHeaderItem(private val bandAccounts: List<SyncAccount>) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // 手环账户标题
        AccountGroupHeader(
            title = "手环账户",
            subtitle = "按手环顺序显示，可重排序",
            icon = Icons.Default.Watch,
            color = MaterialTheme.colorScheme.secondary,
            count = bandAccounts.size
        )
    }
}
