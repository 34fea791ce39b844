/*
 * Copies the latest accounts into the reorderable list state. Only when they differed, it hides
 * the list and shows it again 50 ms later.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo
import kotlinx.coroutines.delay

private suspend fun accountsListOrderSync(
    accounts: List<TOTPInfo>,
    reorderableAccounts: MutableState<List<TOTPInfo>>,
    listVisible: MutableState<Boolean>
) {
    // Compared before the assignment, since afterwards both would be equal.
    val changed = accounts != reorderableAccounts.value
    reorderableAccounts.value = accounts
    if (changed) {
        listVisible.value = false
        delay(50)
        listVisible.value = true
    }
}
