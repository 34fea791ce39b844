/*
 * Shows the red text button that completes a deletion. A tap closes the confirmation, runs the
 * optional onDelete callback, resets the swiped row to offset 0f with SwipeState.NONE, and reports
 * that reset through onSwipeStateChange with a null TOTPInfo.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

// 删除确认按钮
internal class DeleteConfirmButton(
    private val onDelete: (() -> Unit)?,
    private val onSwipeStateChange: (TOTPInfo?, SwipeState) -> Unit,
    private val showDeleteConfirmation: MutableState<Boolean>,
    private val offsetX: MutableState<Float>,
    private val swipeState: MutableState<SwipeState>
) {
    @Composable
    operator fun invoke() {
        // Keyed on the two callbacks, so a changed onDelete or onSwipeStateChange produces a new
        // click lambda. A null onDelete still closes the confirmation and resets the swipe.
        val onClick = remember(onDelete, onSwipeStateChange) {
            {
                showDeleteConfirmation.value = false
                onDelete?.invoke()
                offsetX.value = 0f
                swipeState.value = SwipeState.NONE
                onSwipeStateChange(null, SwipeState.NONE)
            }
        }
        TextButton(
            onClick = onClick,
            colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error)
        ) {
            Text("删除")
        }
    }
}
