/*
 * Click handler for one account: makes it the activity's selected account and opens its details.
 */
package cn.tormera.band.TOTPauthenticator

import androidx.compose.runtime.MutableState
import cn.tormera.band.TOTPauthenticator.data.TOTPInfo

internal class AccountsListSelectAction(
    private val activity: MainActivity,
    private val account: TOTPInfo,
    private val currentSwipedAccount: MutableState<TOTPInfo?>
) : () -> Unit {
    override fun invoke() {
        activity.selectedAccount.value = account
        activity.showAccountDetails.value = true
        // Clears the swiped-account state, so no account stays marked as swiped.
        currentSwipedAccount.value = null
    }
}
