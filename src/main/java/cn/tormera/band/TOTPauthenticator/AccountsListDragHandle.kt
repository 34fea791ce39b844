/*
 * Draws the drag-handle icon for the accounts list, where a long press starts reordering through
 * the given reorderable list state. As an AnimatedVisibilityScope extension, it can only be called
 * inside AnimatedVisibility content.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.animateContentSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DragHandle
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.burnoutcrew.reorderable.ReorderableLazyListState
import org.burnoutcrew.reorderable.detectReorderAfterLongPress

@Composable
internal fun AnimatedVisibilityScope.AccountsListDragHandle( reorderableState: ReorderableLazyListState ) {
    // Because detectReorderAfterLongPress comes after padding, the long-press area is the icon
    // itself and not the 16 dp gap at its start.
    Icon(
        imageVector = Icons.Default.DragHandle,
        contentDescription = "拖拽排序",
        modifier = Modifier
            .padding(start = 16.dp)
            .detectReorderAfterLongPress(reorderableState)
            .animateContentSize(),
        tint = MaterialTheme.colorScheme.onSurfaceVariant
    )
}
