/*
 * Handles system back on the sync screen by closing one open layer per press.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.activity.OnBackPressedCallback
import androidx.compose.runtime.MutableState

class SyncScreenBackCallback(
    private val onClose: () -> Unit,
    private val showSortDialog: MutableState<Boolean>,
    private val showLogs: MutableState<Boolean>,
    private val isReorderMode: MutableState<Boolean>
) : OnBackPressedCallback(true) {
    override fun handleOnBackPressed() {
        // The sort dialog closes first, then the logs, then reorder mode. Only when all three are
        // off does back call onClose.
        when {
            showSortDialog.value -> showSortDialog.value = false
            showLogs.value -> showLogs.value = false
            isReorderMode.value -> isReorderMode.value = false
            else -> onClose()
        }
    }
}
