/*
 * Ties a SyncScreenBackCallback to a Compose effect, removing it when the effect is disposed.
 */
package cn.tormera.band.TOTPauthenticator.components

import androidx.compose.runtime.DisposableEffectResult

class BackCallbackDisposable(
    private val callback: SyncScreenBackCallback
) : DisposableEffectResult {
    override fun dispose() { callback.remove() }
}
