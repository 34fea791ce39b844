/*
 * Suspending effect that adds 180 degrees to the shared rotation angle only while the sync button
 * is flagged as pressed. For example, an angle of 180 becomes 360.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

/**
 * 同步按钮旋转动画
 */
internal class SyncRotation(
    private val syncButtonPressed: MutableState<Boolean>,
    private val rotationAngle: MutableState<Float>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(coroutineScope: CoroutineScope) {
        if (syncButtonPressed.value) {
            rotationAngle.value += 180f
        }
    }
}
