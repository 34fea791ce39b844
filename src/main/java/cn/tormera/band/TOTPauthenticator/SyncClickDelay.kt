/*
 * Suspending click handler that waits 50 ms, clears the pressed flag and then calls onSyncClick,
 * so the pressed state ends before the sync work runs.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 同步按钮点击延迟执行
 */
internal class SyncClickDelay(
    private val onSyncClick: () -> Unit,
    private val syncButtonPressed: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(50)
        syncButtonPressed.value = false
        onSyncClick()
    }
}
