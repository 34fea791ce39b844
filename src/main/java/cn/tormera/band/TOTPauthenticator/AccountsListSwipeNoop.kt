/*
 * Swipe callback that ignores both the account and the swipe state.
 */
package cn.tormera.band.TOTPauthenticator

import cn.tormera.band.TOTPauthenticator.components.SwipeState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

private fun accountsListSwipeNoop(info: TOTPInfo?, state: SwipeState): Unit {
}
