/*
 * Delete handler for one account: removes it through the activity's account manager, reloads the
 * accounts, then clears the swiped-account state.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

internal class AccountsListDeleteAction(
    private val activity: MainActivity,
    private val account: TOTPInfo,
    private val currentSwipedAccount: MutableState<TOTPInfo?>
) : () -> Unit {
    override fun invoke() {
        activity.localAccountManager.removeAccount(account)
        activity.loadAccounts()
        currentSwipedAccount.value = null
    }
}
