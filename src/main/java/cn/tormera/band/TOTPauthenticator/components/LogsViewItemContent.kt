/*
 * Draws one entry of a lazy log list: the index selects a string from items, which LogItem then
 * renders.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

internal class LogsViewItemContent(
    private val items: List<String>
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val item = items[index]
        LogItem(item)
    }
}
