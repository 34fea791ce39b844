/*
 * Suspending callback that waits 200 ms and then sets the shared visibility flag to true, so
 * empty-state content appears only after a short pause.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay

/**
 * 延迟显示空状态内容
 */
internal class EmptyStateDelayedShow(
    private val isVisible: MutableState<Boolean>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        delay(200)
        isVisible.value = true
    }
}
