/*
 * Suspends for 100 ms, then sets the list's visibility flag to true.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

internal suspend fun accountsListShowAfterDelay(listVisible: MutableState<Boolean>) {
    delay(100)
    listVisible.value = true
}
