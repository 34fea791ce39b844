/*
 * Draws the content row of a reorderable account card: a drag handle, the service icon, the
 * account name with an optional user line, and the current code on the right. The shared
 * ReorderableLazyListState links the handle to the enclosing reorderable list, so dragging here
 * moves this account within that list. The code is produced each time this row composes and is
 * formatted differently for Steam entries.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress

internal class ReorderableAccountCardContent(
    private val reorderableState: ReorderableLazyListState,
    private val account: TOTPInfo
) {
    @Composable
    operator fun invoke(cardScope: ColumnScope) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Reordering starts only after a long press on this icon, not on the rest of the row;
            // because the detector comes before padding, the end padding is part of the touch
            // area.
            Icon(
                imageVector = Icons.Default.DragHandle,
                contentDescription = "拖拽排序",
                modifier = Modifier
                    .detectReorderAfterLongPress(reorderableState)
                    .padding(end = 16.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant
            )

            ServiceIcon(serviceName = account.name)

            Spacer(modifier = Modifier.width(16.dp))

            // Weight 1 gives this column all leftover width, pushing the code to the row's end.
            Column(
                modifier = Modifier.weight(1f)
            ) {
                Text(
                    text = account.name,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Medium
                )

                // An empty usr omits the second line instead of leaving a blank gap.
                if (account.usr.isNotEmpty()) {
                    Text(
                        text = account.usr,
                        color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
                        fontSize = 14.sp
                    )
                }
            }

            Text(
                text = if (account.type.lowercase() == "steam") {
                    account.generateCurrentCode()
                } else {
                    account.generateCurrentCode().let { code ->
                        code.take(3) + " " + code.drop(3)
                    }
                },
                color = MaterialTheme.colorScheme.primary,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                fontFamily = FontFamily.Monospace
            )
        }
    }
}
