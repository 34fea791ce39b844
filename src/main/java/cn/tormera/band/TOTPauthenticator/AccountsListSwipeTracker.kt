/*
 * Swipe callback that stores the given account as the currently swiped one. It ignores the swipe
 * state, and a null account clears the stored value.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.components.SwipeState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

internal class AccountsListSwipeTracker(
    private val currentSwipedAccount: MutableState<TOTPInfo?>
) : (TOTPInfo?, SwipeState) -> Unit {
    override fun invoke(account: TOTPInfo?, swipeState: SwipeState) {
        currentSwipedAccount.value = account
    }
}
