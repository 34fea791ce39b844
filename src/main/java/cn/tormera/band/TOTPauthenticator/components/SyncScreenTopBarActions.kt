/*
 * Builds the sync screen's top-bar icon buttons from shared MutableState flags. They are the same
 * dialog, log and reorder flags that the back callback clears. The reorder toggle appears only
 * when there are accounts and a connection. In reorder mode the other three buttons are hidden,
 * leaving only the finish check.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Notes
import androidx.compose.material.icons.automirrored.filled.Sort
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Reorder
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

class SyncScreenTopBarActions(
    private val watchAccounts: List<TOTPInfo>,
    private val isConnected: Boolean,
    private val onRequestBandAccounts: () -> Unit,
    private val isReorderMode: MutableState<Boolean>,
    private val showSortDialog: MutableState<Boolean>,
    private val showLogs: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        // Both conditions are read during composition. If the list empties or the connection
        // drops, the toggle disappears, but isReorderMode keeps its value.
        if (watchAccounts.isNotEmpty() && isConnected) {
            // The icon and its description follow the mode: Check to finish reordering, Reorder to
            // start.
            IconButton(
                onClick = { isReorderMode.value = !isReorderMode.value },
                content = {
                    Icon(
                        if (isReorderMode.value) Icons.Default.Check else Icons.Default.Reorder,
                        contentDescription = if (isReorderMode.value) "完成排序" else "重排序手环账户"
                    )
                }
            )
        }
        // Sort, logs and refresh each use the same separate guard, so all three disappear together
        // while reordering.
        if (!isReorderMode.value) {
            IconButton(
                onClick = { showSortDialog.value = true },
                content = { Icon(Icons.AutoMirrored.Filled.Sort, contentDescription = "排序设置") }
            )
        }
        if (!isReorderMode.value) {
            IconButton(
                onClick = { showLogs.value = !showLogs.value },
                content = { Icon(Icons.AutoMirrored.Filled.Notes, contentDescription = "查看日志") }
            )
        }
        if (!isReorderMode.value) {
            IconButton(
                onClick = onRequestBandAccounts,
                content = { Icon(Icons.Filled.Refresh, contentDescription = "请求获取手环账户") }
            )
        }
    }
}
