/*
 * Holds ready-made composable lambdas for sync-screen slots: two take a RowScope receiver for
 * row-style content, such as a button's, and two draw a single icon. None of them keeps state, and
 * each is created once with the object, so callers pass the same instance on every recomposition.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.West
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object ComposableSingletonsSyncScreenKt {

    /**
     * The icon has a null content description, so accessibility services read only the text.
     */
    internal val syncAllToPhoneLabel: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.West,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = "全部同步到手机",
        )
    }

    /**
     * The tint is read from the current MaterialTheme during composition, so it follows theme
     * changes.
     */
    internal val reconnectIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Refresh,
            contentDescription = "重新连接",
            tint = MaterialTheme.colorScheme.onErrorContainer,
        )
    }

    /**
     * With no tint given, the Icon uses its default tint.
     */
    internal val closeIcon: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "关闭",
        )
    }

    internal val gotItLabel: @Composable RowScope.() -> Unit = {
        Text(
            text = "了解",
        )
    }
}
